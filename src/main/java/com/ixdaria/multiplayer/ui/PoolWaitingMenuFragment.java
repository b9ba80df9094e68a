/*
 * Shows the waiting screen while the player is in a multiplayer pool, with the chosen game options
 * and an avatar image that changes every two seconds. onResume checks that pool options exist,
 * registers for table-joined and failure notifications, and starts the image timer. onPause leaves
 * the pool, unregisters, clears the pool options unless a table or game exists, and stops the
 * timer. A join or start failure clears the options, leaves pool, table and room, and goes back,
 * while a joined table switches the text to Starting Game… and disables Cancel.
 */
package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerDelegate;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PoolWaitingMenuFragment extends MultiplayerMenuFragment {

    protected MultiplayerController<?> multiplayerController;
    protected MultiplayerState multiplayerState;
    protected MultiplayerDelegate multiplayerDelegate;
    protected MultiplayerUiDelegate<?> multiplayerUIDelegate;
    protected NotificationCenter notificationCenter;

    /**
     * Created in onResume and cancelled in onPause, so the timer only runs while the fragment is
     * resumed.
     */
    private Timer changeImageTimer;
    /**
     * The image now on screen, kept so that the next change can crossfade from it.
     */
    private Drawable currentAvatarImage;

    public PoolWaitingMenuFragment() {
        super();

        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
    }

    @Override
    public String getTitle() {
        return "Finding Game";
    }

    @Override
    public int getLayoutId() {
        return R.layout.pool_waiting_fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With neither awaiting nor current pool options there is nothing to wait for, so the
        // fragment backs out before registering or starting the timer.
        if (multiplayerState.getAwaitingJoinPoolOptions() == null && multiplayerState.getCurrentPoolOptions() == null) {
            onFailure();
            return;
        }

        registerForNotifications();

        View v = getView();

        GameButton button = v.findViewById(R.id.buttonCancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });


        TextView gameTitle = v.findViewById(R.id.textViewFindingGame);
        TextView gameOptions = v.findViewById(R.id.textViewOptions);

        // If a table is already set, the screen shows the same state tableJoined would set, with
        // Cancel disabled.
        if (multiplayerState.getCurrentTable() == null) {
            gameTitle.setText("Finding Game…");
            button.setEnabled(true);
        } else {
            gameTitle.setText("Starting Game…");
            button.setEnabled(false);
        }

        Map<String,Object> options = null;
        // Awaiting options take priority over current ones when both are set.
        if (multiplayerState.getAwaitingJoinPoolOptions() != null) {
            options = multiplayerState.getAwaitingJoinPoolOptions();
        } else {
            options = multiplayerState.getCurrentPoolOptions();
        }
        if (options != null) {
            gameOptions.setText(multiplayerDelegate.createGameOptions(options).toString());
        } else {
            gameOptions.setText("");
        }

        // The first image is set without animation, because a crossfade needs a previous image.
        changeImage(false);
        changeImageTimer = new Timer();
        // The task runs on the Timer's own thread, first after 2000 ms and then every 2000 ms, so
        // the view change is posted to the UI thread; getActivity() is null once the fragment is
        // detached, and that tick is then skipped.
        changeImageTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeImage(true);
                        }
                    });
                }
            }
        }, 2000,2000);
    }

    @Override
    public void onPause() {
        super.onPause();

        multiplayerController.leavePool();

        unregisterForNotifications();

        // Options survive only when a table or game has been set; otherwise leaving this screen
        // forgets the search.
        if (multiplayerState.getCurrentTable() == null && multiplayerState.getGame() == null) {
            multiplayerState.setCurrentPoolOptions(null);
        }

        if (changeImageTimer != null) {
            changeImageTimer.cancel();
            changeImageTimer = null;
        }
    }

    protected void registerForNotifications() {
        notificationCenter.addObserver(this, "tableJoined", "MultiplayerTableJoinedNotification");
        notificationCenter.addObserver(this, "poolJoinFailed", "MultiplayerPoolJoinFailedNotification");
        notificationCenter.addObserver(this, "gameFailedToStart", "MultiplayerGameFailedToStartNotification");
    }

    protected void unregisterForNotifications() {
        notificationCenter.removeObserver(this, "MultiplayerTableJoinedNotification");
        notificationCenter.removeObserver(this, "MultiplayerPoolJoinFailedNotification");
        notificationCenter.removeObserver(this, "MultiplayerGameFailedToStartNotification");
    }

    protected void changeImage(boolean animate) {
        View v = getView();
        if (v == null) {
            return;
        }

        ImageView imageView = v.findViewById(R.id.imageViewAvatarSlideshow);
        // With animate set and a previous image, both go into a TransitionDrawable that fades from
        // old to new over 500 ms; otherwise the new image is shown at once.
        if (animate && currentAvatarImage != null) {
            Drawable nextImage = multiplayerUIDelegate.getRandomAvatarImage();
            Drawable[] layers = {currentAvatarImage, nextImage};

            TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(500);
            currentAvatarImage = nextImage;
        } else {
            currentAvatarImage = multiplayerUIDelegate.getRandomAvatarImage();
            imageView.setImageDrawable(currentAvatarImage);
        }
    }

    /**
     * Called by NotificationCenter through the method name given in registerForNotifications, so
     * the names there and here must match.
     */
    @SuppressWarnings("unused")
    public void tableJoined(Notification notification) {
        View v = getView();
        if (v == null) {
            return;
        }

        GameButton button = v.findViewById(R.id.buttonCancel);
        button.setEnabled(false);
        TextView gameTitle = v.findViewById(R.id.textViewFindingGame);
        gameTitle.setText("Starting Game…");
    }

    @SuppressWarnings("unused")
    public void poolJoinFailed(Notification notification) {
        onFailure();
    }

    @SuppressWarnings("unused")
    public void gameFailedToStart(Notification notification) {
        onFailure();
    }

    public void cancel() {
        unregisterForNotifications();
        getActivity().onBackPressed();
    }

    /**
     * Leaves pool, table and room in turn, then unregisters so that no further notification
     * reaches this fragment while it goes back.
     */
    protected void onFailure() {
        multiplayerState.setCurrentPoolOptions(null);

        multiplayerController.leavePool();
        multiplayerController.leaveTable(true);
        multiplayerController.leaveRoom();

        unregisterForNotifications();
        getActivity().onBackPressed();
    }

    @Override
    public boolean canShowAlerts() {
        // Alerts are allowed only while a pool search is pending or active, the same condition
        // onResume requires.
        return multiplayerState.getAwaitingJoinPoolOptions() != null || multiplayerState.getCurrentPoolOptions() != null;
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setMultiplayerDelegate(MultiplayerDelegate multiplayerDelegate) {
        this.multiplayerDelegate = multiplayerDelegate;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
}
