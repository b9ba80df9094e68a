/*
 * A game-over dialog whose two buttons report "play again" or "stop playing" to a delegate. In
 * single-player mode it only sets the button labels. In multiplayer with matchmaking it fills
 * rating rows, either at once or when a results notification arrives. Otherwise it waits a given
 * delay and then runs a 30-second on-screen countdown; when the countdown runs out, the delegate
 * is told the player was forced to stop. hide stops any pending or running countdown, and close
 * also unsubscribes from the results notification.
 */
package com.ixdaria.cardgame.ui.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.PlayerResultInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GameEndDialog extends GameplayDialog {
    private NotificationCenter notificationCenter;
    private MultiplayerState multiplayerState;

    private GameEndDialogDelegate delegate;

    private GameButton playAgainButton;
    private GameButton stopPlayingButton;
    private TextView titleTextView;
    private TextView multiplayerExplanationTextView;
    private TextView chatCountdownTextView;

    /**
     * The handler delays the start of the countdown, the start time anchors the remaining seconds,
     * and the timer ticks once a second. stopChatCountdown clears the handler and the timer.
     */
    private Handler chatCountdownDelayHandler;
    private long chatCountdownStartTime;
    private Timer chatCountdownTimer;

    /**
     * The button styles set here replace whatever the layout XML specified. A tap on the stop
     * button reports forced as false.
     */
    public GameEndDialog(final Activity activity, final GameEndDialogDelegate delegate) {
        super(activity, R.layout.game_end_dialog);

        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        this.delegate = delegate;

        this.playAgainButton = (GameButton)dialog.findViewById(R.id.buttonPlayAgain);
        playAgainButton.setStyle(GameButtonStyle.Blue);
        playAgainButton.setSize(GameButtonSize.Medium);
        playAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                delegate.gameEndDialogDidSelectPlayAgain(GameEndDialog.this);
            }
        });

        this.stopPlayingButton = (GameButton)dialog.findViewById(R.id.buttonStopPlaying);
        stopPlayingButton.setStyle(GameButtonStyle.Black);
        stopPlayingButton.setSize(GameButtonSize.Medium);
        stopPlayingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                delegate.gameEndDialogDidSelectStopPlaying(GameEndDialog.this, false);
            }
        });

        this.titleTextView = (TextView)dialog.findViewById(R.id.textViewTitle);

        this.multiplayerExplanationTextView = (TextView)dialog.findViewById(R.id.textViewMultiplayerExplanation);
        this.chatCountdownTextView = (TextView)dialog.findViewById(R.id.textViewChatCountdown);
    }

    /**
     * super.close already calls hide, which stops the countdown. Repeating the stop here does
     * nothing more, because stopChatCountdown nulls what it clears.
     */
    @Override
    public void close() {
        super.close();

        stopChatCountdown();
        notificationCenter.removeObserver(this, "PlayerResultsUpdatedNotification");
    }

    @Override
    public void hide() {
        super.hide();

        stopChatCountdown();
    }

    public void setupForSinglePlayer() {
        playAgainButton.setText("Play Again");
        stopPlayingButton.setText("Main Menu");
    }

    /**
     * The delay is given in seconds; for example, 2.5 becomes 2500 ms.
     */
    public void setupForMultiplayer(final float chatCountdownDelay) {
        playAgainButton.setText("Play Again");
        stopPlayingButton.setText("Leave Game");

        if (multiplayerState.isMatchmaking()) {
            // INVISIBLE keeps the button's space in the layout. Play Again is shown only while a
            // current table exists.
            playAgainButton.setVisibility((multiplayerState.getCurrentTable() != null) ? View.VISIBLE : View.INVISIBLE);
            dialog.findViewById(R.id.layoutRatingResults).setVisibility(View.VISIBLE);

            if (multiplayerState.getPlayerResults() != null) {
                updatePlayerResults(multiplayerState.getPlayerResults());
            } else {
                // Removing the observer before adding it keeps repeated setup calls from
                // registering twice.
                notificationCenter.removeObserver(this, "PlayerResultsUpdatedNotification");
                notificationCenter.addObserver(this, "playerResultsUpdated", "PlayerResultsUpdatedNotification");
            }
        } else {
            // The explanation and the countdown stay hidden until startChatCountdown reveals them.
            multiplayerExplanationTextView.setVisibility(View.INVISIBLE);
            chatCountdownTextView.setVisibility(View.INVISIBLE);

            // The handler is bound to the main looper, so the countdown starts on the UI thread.
            // stopChatCountdown removes the callback if it has not run yet.
            chatCountdownDelayHandler = new Handler(Looper.getMainLooper());
            chatCountdownDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startChatCountdown();
                }
            }, (long)(chatCountdownDelay * 1000f));
        }
    }

    /**
     * This is reached by name through the observer registered in setupForMultiplayer. The list is
     * read under "PlayerResultsUpdatedKey" without a type check.
     */
    public void playerResultsUpdated(final Notification n) {
        updatePlayerResults((List<PlayerResultInfo>)n.getUserData().get("PlayerResultsUpdatedKey"));
    }

    /**
     * The self player is moved to the front and the others keep their order; for example, [A,
     * Self, B] becomes [Self, A, B]. If several entries report isSelf, the last one ends up first.
     * If none does, the first entry fills the self row. At most four rows are filled, and rows
     * past the list's size keep their previous text.
     */
    protected void updatePlayerResults(final List<PlayerResultInfo> playerResults) {
        final List<PlayerResultInfo> displayedPlayerResults = new ArrayList<PlayerResultInfo>();
        for (PlayerResultInfo playerResult : playerResults) {
            if (playerResult.getPlayerInfo().isSelf()) {
                // Put the self player first.
                displayedPlayerResults.add(0, playerResult);
            } else {
                displayedPlayerResults.add(playerResult);
            }
        }

        TextView[] textViewsPlayerName = new TextView[]{
                (TextView)dialog.findViewById(R.id.textViewSelfName),
                (TextView)dialog.findViewById(R.id.textViewPlayer1Name),
                (TextView)dialog.findViewById(R.id.textViewPlayer2Name),
                (TextView)dialog.findViewById(R.id.textViewPlayer3Name)
        };
        TextView[] textViewsPlayerRating = new TextView[]{
                (TextView)dialog.findViewById(R.id.textViewSelfRating),
                (TextView)dialog.findViewById(R.id.textViewPlayer1Rating),
                (TextView)dialog.findViewById(R.id.textViewPlayer2Rating),
                (TextView)dialog.findViewById(R.id.textViewPlayer3Rating)
        };

        for (int i=0; i<Math.min(4, displayedPlayerResults.size()); i++) {
            updatePlayerResult(displayedPlayerResults.get(i), textViewsPlayerName[i], textViewsPlayerRating[i]);
        }
    }

    /**
     * This builds text like ": 1520 (+12)". A change of 0 shows "+0" for a win and "-0" for a
     * loss. A negative change such as -8 gets its sign from %d alone.
     */
    protected void updatePlayerResult(final PlayerResultInfo playerResult, final TextView textViewPlayerName, final TextView textViewPlayerRating) {
        textViewPlayerName.setText(playerResult.getPlayerInfo().getName());

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(String.format(": %d (", playerResult.getPlayerInfo().getRating()));
        final int positiveValueStart = stringBuilder.length();
        final String ratingChangeStr = String.format("%s%d", (playerResult.getRatingChange() > 0 || (playerResult.getRatingChange() == 0 && playerResult.isWonGame())) ?
                        "+" :
                        ((playerResult.getRatingChange() == 0 && !playerResult.isWonGame()) ? "-" : ""),
                playerResult.getRatingChange());
        stringBuilder.append(ratingChangeStr);
        stringBuilder.append(")");

        final int color = playerResult.isWonGame() ? dialog.getResources().getColor(R.color.multiplayer_win_rating_change_color) : dialog.getResources().getColor(R.color.multiplayer_lose_rating_change_color);
        // Only the signed change inside the parentheses is colored, in the win or lose color.
        stringBuilder.setSpan(new ForegroundColorSpan(color), positiveValueStart, positiveValueStart + ratingChangeStr.length(), 0);

        textViewPlayerRating.setText(stringBuilder);
    }

    /**
     * Stopping first keeps at most one timer running. Timer ticks run on a background thread, so
     * each update is passed to the UI thread. The first tick comes after one second, which is why
     * updateChatCountdown is also called directly at the end so "00:30" shows immediately.
     */
    protected void startChatCountdown() {
        stopChatCountdown();

        chatCountdownStartTime = System.currentTimeMillis();
        chatCountdownTimer = new Timer();
        chatCountdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateChatCountdown();
                    }
                });
            }
        }, 1000, 1000);

        multiplayerExplanationTextView.setText("Tap 'Play Again' to stay in the game. Otherwise you'll be booted.");
        multiplayerExplanationTextView.setVisibility(View.VISIBLE);
        updateChatCountdown();
    }

    /**
     * Both the pending start and the running timer are cancelled and nulled, so this can be called
     * any number of times.
     */
    protected void stopChatCountdown() {
        if (chatCountdownDelayHandler != null) {
            chatCountdownDelayHandler.removeCallbacksAndMessages(null);
            chatCountdownDelayHandler = null;
        }

        if (chatCountdownTimer != null) {
            chatCountdownTimer.cancel();
            chatCountdownTimer = null;
        }
    }

    protected void updateChatCountdown() {
        // Elapsed time is rounded to whole seconds and subtracted from 30, clamped at 0. For
        // example, 12.4 s elapsed gives 30 - 12 = 18, shown as "00:18". 21.6 s elapsed gives 30 -
        // 22 = 8, shown as "00:08" in the warning color.
        int secondsLeft = Math.max(0, 30 + Math.round((chatCountdownStartTime - System.currentTimeMillis()) / 1000f));
        chatCountdownTextView.setText(String.format("00:%s%d", (secondsLeft < 10) ? "0" : "", secondsLeft));

        if (secondsLeft < 10) {
            chatCountdownTextView.setTextColor(activity.getResources().getColor(R.color.chat_countdown_warning_text));
        } else {
            chatCountdownTextView.setTextColor(Color.WHITE);
        }

        chatCountdownTextView.setVisibility(View.VISIBLE);

        // The timer is stopped before the delegate is told, with forced set to true, so no further
        // ticks are scheduled.
        if (secondsLeft <= 0) {
            stopChatCountdown();

            delegate.gameEndDialogDidSelectStopPlaying(this, true);
        }
    }

    public void setTitle(final String title) {
        titleTextView.setText(title);
    }

    public void setMultiplayerState(final MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setNotificationCenter(final NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
}
