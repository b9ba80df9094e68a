/*
 * Connects the multiplayer layer to the card game's Android UI. Multiplayer callbacks come in
 * through MultiplayerUiDelegate and become table lifecycle calls, dialogs, in-app marquee or
 * banner alerts, or system notifications. Collaborators are requested by name from
 * DependencyInjector in the constructor, and the object registers itself under two names. Dialogs
 * are not built at once: each is queued as a Runnable in pendingAlertRunnables and run only while
 * currentActivity is non-null, either at once, 1500 ms later on the main looper, or when
 * setCurrentActivity supplies an activity. The app counts as in the foreground exactly when
 * currentActivity is non-null, and external push payloads that arrive without one are held until
 * an activity is set.
 */
package com.ixdaria.cardgame.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdaria.accountclient.AccountKeys;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.audio.Sound;
import com.ixdaria.android.ui.marqueealert.MarqueeAlertManager;
import com.ixdaria.android.ui.notificationbanner.NotificationBanner;
import com.ixdaria.android.ui.notificationbanner.NotificationBannerManager;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.ui.view.HelpActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ChatMessage;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerDialogType;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.multiplayer.ui.CardGamePlayerImageService;
import com.ixdaria.multiplayer.ui.MultiplayerConnectionController;
import com.ixdaria.multiplayer.ui.MultiplayerGDPRConsentDialog;
import com.ixdaria.multiplayer.ui.MultiplayerMenuActivity;
import com.ixdaria.multiplayer.ui.MultiplayerNavController;
import com.ixdaria.multiplayer.ui.MultiplayerOutOfTokensDialog;
import com.ixdaria.multiplayer.ui.invite.NotificationHandlerActivity;
import com.ixdaria.multiplayer.ui.login.MultiplayerLoginDialog;
import com.ixdaria.multiplayer.ui.login.MultiplayerModalProgressFragment;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.util.RandomUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the delegate for CardGame<?, ?>, so startNewGame and the table calls pass games
 * straight to the injected CardGameLifecycleManager of the same type.
 */
public class CardGameMultiplayerUIDelegate implements MultiplayerUiDelegate<CardGame<?, ?>> {

    private static final Logger logger = LoggerFactory.getLogger("CardGameMultiplayerUIDelegate");

    /**
     * Fixed notification ids: notify with the same id replaces the previous entry, so at most one
     * chat and one player-joined notification are shown, and leaving a table cancels both by these
     * ids.
     */
    private static final int ChatMessageNotificationId = -2;
    private static final int PlayerJoinedNotificationId = -1;
    /**
     * Used for push notifications whose payload carries no notificationId, so all such
     * notifications share, and replace, one entry.
     */
    private static final int DefaultPushNotificationId = -3;
    private static final String PushNotificationGroupName = "PushNotificationGroupName";

    NotificationCenter notificationCenter;
    Context context;
    MainActivity mainActivity;
    CardGameLifecycleManager<CardGame<?, ?>> cardGameLifecycleManager;
    MultiplayerConnectionController multiplayerConnectionController;
    MultiplayerNavController multiplayerNavController;
    CardGamePlayerImageService cardGamePlayerImageService;
    MultiplayerState multiplayerState;
    MultiplayerController<?> multiplayerController;
    MarqueeAlertManager marqueeAlertManager;
    NotificationBannerManager notificationBannerManager;
    /**
     * Null while no activity is in front. isAppInBackground, the push handlers and
     * processPendingAlertRunnables all test it, and its setter flushes the buffered notifications
     * and queued alerts.
     */
    Activity currentActivity;
    AppKeyValueStore appKeyValueStore;

    /**
     * Played in the app when a player joins a non-matchmaking table and with nudge marquees; the
     * background player-joined notification points at the same a3guitar raw resource.
     */
    Sound multiplayerAlertSound = new Sound(R.raw.a3guitar);

    /**
     * External push payloads received while currentActivity was null; setCurrentActivity posts
     * them in arrival order once an activity appears.
     */
    List<Map<String, Object>> pendingExternalPushNotifications = new ArrayList<>();

    /**
     * FIFO of dialog-building actions. An action stays queued until a drain runs while
     * currentActivity is non-null, so alerts raised in the background are shown on return.
     */
    Queue<Runnable> pendingAlertRunnables = new LinkedList<>();

    /**
     * Non-null only while the progress overlay is attached; displayModalProgress creates it once
     * and hideModalProgress clears it.
     */
    MultiplayerModalProgressFragment modalProgressFragment;

    /**
     * Maps each payload notificationId to when it was last accepted;
     * handlePushNotificationUserInfo drops a repeat of the same id that arrives within 60 seconds
     * of that time.
     */
    Map<Integer, Date> handledPushNotificationIds = new HashMap<>();

    /**
     * Each request pairs a registered object name with the field to fill; the matching setters are
     * at the end of the class. Registering itself under both names lets the multiplayer and
     * account code look up this one instance.
     */
    public CardGameMultiplayerUIDelegate() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");
        DependencyInjector.requestInjection(this, "CardGameLifecycleManager", "cardGameLifecycleManager");
        DependencyInjector.requestInjection(this, "MultiplayerNavController", "multiplayerNavController");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");
        DependencyInjector.requestInjection(this, "MarqueeAlertManager", "marqueeAlertManager");
        DependencyInjector.requestInjection(this, "CurrentActivity", "currentActivity");
        // Requested by class rather than by name; filled through setNotificationBannerManager.
        DependencyInjector.requestInjection(this, NotificationBannerManager.class);

        DependencyInjector.registerObject(this, "MultiplayerUIDelegate");
        DependencyInjector.registerObject(this, "AccountUIDelegate");
    }

    /**
     * Entry point used by every notification builder here; it forwards to the API 16 helper.
     */
    public void makeHighPriority(Notification.Builder builder) {
        makeHighPriorityForApi16(builder);
    }

    @TargetApi(16)
    public void makeHighPriorityForApi16(Notification.Builder builder) {
        builder.setPriority(Notification.PRIORITY_HIGH);
        // Vibration pattern: wait 0 ms, then vibrate 100 ms. The channel in
        // applyNotificationChannel uses the same pattern.
        builder.setVibrate(new long[] {0, 100});
    }

    public void applyAccentColor(Notification.Builder builder) {
        applyAccentColorForApi21(builder);
    }

    @TargetApi(21)
    public void applyAccentColorForApi21(Notification.Builder builder) {
        // The accent colour comes from the notification_accent_color resource through the injected
        // application context.
        builder.setColor(context.getResources().getColor(R.color.notification_accent_color));
    }

    /**
     * Registers the high-importance "ixdaria_notifications" channel and points the builder at it.
     * It runs for every notification; Android keeps a single channel for a repeated id rather than
     * creating a duplicate.
     */
    public void applyNotificationChannel(Notification.Builder builder) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("ixdaria_notifications", AndroidUtils.getAppName() + " Notifications", NotificationManager.IMPORTANCE_HIGH);
        channel.setVibrationPattern(new long[] {0, 100});
        // Public lockscreen visibility lets the full content of these notifications show on the
        // lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
        builder.setChannelId("ixdaria_notifications");
    }

    /**
     * The game is started locally first. A table is then joined only when there is none yet or the
     * current one is still matchmaking; a fixed table is left as it is.
     */
    public void startNewGame(CardGame game) {
        cardGameLifecycleManager.startNewGame(game);

        TableInfo currentTable = multiplayerState.getCurrentTable();
        if (currentTable == null || currentTable.isMatchmaking()) {
            joinMultiplayerTable();
        }
    }

    public void joinMultiplayerTable() {
        cardGameLifecycleManager.joinMultiplayerTable();
    }

    public void leaveMultiplayerTable() {
        leaveMultiplayerTableAndRejoinPool(null);
    }

    /**
     * A non-null criteria map means leave and queue for matchmaking again: the pool is joined
     * before leaving, the lifecycle manager gets false, and navigation returns to the multiplayer
     * menu in its pool-awaiting state. Null leaves with true and no navigation. Both paths then
     * cancel the player-joined and chat notifications, which no longer apply.
     */
    public void leaveMultiplayerTableAndRejoinPool(Map<String, Object> matchmakingCriteria) {
        if (matchmakingCriteria != null) {
            multiplayerController.joinPool(matchmakingCriteria);

            cardGameLifecycleManager.leaveMultiplayerTable(false);

            multiplayerNavController.returnToMultiplayerMenuWithPoolAwaiting();
        } else {
            cardGameLifecycleManager.leaveMultiplayerTable(true);
        }

        NotificationManager notificationManager = (NotificationManager)mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(PlayerJoinedNotificationId);
        notificationManager.cancel(ChatMessageNotificationId);
    }

    /**
     * Asks for confirmation only while a game is in progress; with no game, leaveTable runs at
     * once.
     */
    public void leaveMultiplayerTableFromUI() {
        if (multiplayerState.getGame() != null) {
            String title = "Leave Game";
            String message;

            // Picks the warning text. Example: 3 players on a connected public or matchmaking
            // table give "Abandon Game" with the penalty text. The same players on a private
            // invite table, or with this player disconnected or no table, give the "rude" text. A
            // lone player is told the game can't be re-joined.
            if (multiplayerState.getPlayerInfos().size() > 1) {
                if (multiplayerState.isPlayerDisconnected() || multiplayerState.getCurrentTable() == null || (!multiplayerState.getCurrentTable().isPublicGame() && !multiplayerState.getCurrentTable().isMatchmaking())) {
                    message = "Please avoid leaving games because it's rude to the other players in your game.\n\nAre you sure you need to leave?";
                } else {
                    title = "Abandon Game";
                    message = "You may be penalized if you abandon too many games.\n\nAre you sure you need to leave?";
                }
            } else {
                message ="You can't re-join this game. Are you sure you want to leave?";
            }

            // "Stay" passes a null cancel action, so tapping it or dismissing the dialog does
            // nothing; only "Leave" calls leaveTable.
            displayConfirmDialog(title,
                    message,
                    "Stay",
                    null,
                    "Leave",
                    new Runnable() {
                        @Override
                        public void run() {
                            multiplayerController.leaveTable();
                        }
                    });
        } else {
            multiplayerController.leaveTable();
        }
    }

    public void playerDisconnected(Player player) {
        cardGameLifecycleManager.playerDisconnected(player);
    }

    /**
     * The player list is not read; only the current table's state matters. Nothing happens without
     * a table or during matchmaking. Otherwise the player hears the alert sound in the app, or
     * gets a system notification when the main activity isn't showing.
     */
    public void playersJoinedGame(List<PlayerInfo> playerInfos) {
        final TableInfo currentTable = multiplayerState.getCurrentTable();
        if (currentTable == null) {
            return;
        }

        if (!currentTable.isMatchmaking()) {
            if (mainActivity.isMainActivityShowing()) {
                multiplayerAlertSound.play();
            } else {
                // SINGLE_TOP with CLEAR_TOP reopens the existing MainActivity instance and clears
                // activities above it, instead of stacking a new copy.
                Intent launchIntent = new Intent(mainActivity, mainActivity.getClass());
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Request code 0 with the same intent makes Android reuse one PendingIntent.
                // FLAG_IMMUTABLE sets the mutability that newer Android versions require.
                PendingIntent contentIntent = PendingIntent.getActivity(
                        mainActivity,
                        0,
                        launchIntent,
                        PendingIntent.FLAG_IMMUTABLE);

                Notification.Builder notification = new Notification.Builder(mainActivity);
                notification.setSmallIcon(R.drawable.notification_icon);
                notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
                notification.setContentTitle("A player joined your game!");
                notification.setContentIntent(contentIntent);
                notification.setOnlyAlertOnce(false);
                notification.setTicker("A player joined your game!");
                // Same a3guitar raw resource as multiplayerAlertSound, addressed by package name
                // so the system can play it.
                notification.setSound(Uri.parse("android.resource://" + mainActivity.getPackageName() + "/raw/a3guitar"));

                makeHighPriority(notification);
                applyAccentColor(notification);
                applyNotificationChannel(notification);

                NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id replaces any earlier player-joined notification instead of adding
                // another.
                notificationManager.notify(PlayerJoinedNotificationId, notification.build());
            }
        }
    }

    /**
     * In the app, a marquee shows the message unless the chat view is open and the player isn't
     * matchmaking. In the background, a system notification uses the message as both title and
     * ticker.
     */
    public void receivedChatMessage(ChatMessage message) {
        if (mainActivity.isMainActivityShowing()) {
            if (!mainActivity.isChatVisible() || multiplayerState.isMatchmaking()) {
                marqueeAlertManager.showMessage(message.toString(), null);
            }
        } else {
            Intent launchIntent = new Intent(mainActivity, mainActivity.getClass());
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent contentIntent = PendingIntent.getActivity(
                    mainActivity,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE);

            String messageStr = message.toString();

            Notification.Builder notification = new Notification.Builder(mainActivity);
            notification.setSmallIcon(R.drawable.notification_icon);
            notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            notification.setContentTitle(messageStr);
            notification.setContentIntent(contentIntent);
            notification.setOnlyAlertOnce(false);
            notification.setTicker(messageStr);
            // Unlike the player-joined notification, chat uses the device's default sound.
            notification.setDefaults(Notification.DEFAULT_SOUND);

            makeHighPriority(notification);
            applyAccentColor(notification);
            applyNotificationChannel(notification);

            NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed chat id means only the latest background message stays in the notification
            // shade.
            notificationManager.notify(ChatMessageNotificationId, notification.build());
        }
    }

    /**
     * Login is shown at once on the frontmost activity. The out-of-tokens and GDPR dialogs are
     * queued and drained after the transition delay. Any other dialog type is ignored.
     */
    public void displayDialog(MultiplayerDialogType dialogType) {
        switch (dialogType) {
            case Login:
                Activity activity = getFrontmostActivity();
                // A null or finishing activity cannot host the dialog, so the connection attempt
                // is ended instead of waiting for a login that can't happen.
                if (activity != null && !activity.isFinishing()) {
                    MultiplayerLoginDialog loginDialog = new MultiplayerLoginDialog(activity);
                    loginDialog.show();
                } else {
                    // If we couldn't show the Login dialog, then we also have to abort the Multiplayer connections
                    // No need to show any alert or anything, it should be clear what's going on
                    multiplayerConnectionController.terminateMultiplayerConnections();
                }
                break;
            case OutOfTokens:
                pendingAlertRunnables.add(new Runnable() {
                    @Override
                    public void run() {
                        // The activity is looked up when the queued action runs, not when it was
                        // queued, so the dialog attaches to whatever is in front after the delay.
                        Activity activity = getFrontmostActivity();

                        MultiplayerOutOfTokensDialog multiplayerOutOfTokensDialog = new MultiplayerOutOfTokensDialog(activity);
                        multiplayerOutOfTokensDialog.show();
                    }
                });

                processPendingAlertRunnablesAfterTransition();
                break;
            case GDPRConsent:
                pendingAlertRunnables.add(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getFrontmostActivity();

                        MultiplayerGDPRConsentDialog multiplayerGDPRConsentDialog = new MultiplayerGDPRConsentDialog(activity);
                        multiplayerGDPRConsentDialog.show();
                    }
                });

                processPendingAlertRunnablesAfterTransition();
                break;
            default:
                break;
        }
    }

    /**
     * Ignored unless the main activity is showing. The first call adds the fragment over the
     * content root and hides the menu; later calls only change the message on the same fragment.
     */
    public void displayModalProgress(String message) {
        if (mainActivity == null || !mainActivity.isMainActivityShowing()) {
            return;
        }

        if (modalProgressFragment == null) {
            modalProgressFragment = new MultiplayerModalProgressFragment();

            FragmentManager fm = mainActivity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, modalProgressFragment, "MultiplayerModalProgress");
            // Allowing state loss keeps the commit from throwing when the activity has already
            // saved its instance state.
            ft.commitAllowingStateLoss();

            mainActivity.hideMenu();
        }

        modalProgressFragment.setMessage(message);
    }

    /**
     * The fragment is removed only from an activity that isn't destroyed, but the menu is restored
     * either way. The reference is cleared even when nothing was shown, so the next display builds
     * a fresh overlay.
     */
    public void hideModalProgress() {
        if (modalProgressFragment != null && mainActivity != null) {
            if (!mainActivity.isMainActivityDestroyed()) {
                FragmentManager fm = mainActivity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(modalProgressFragment);
                ft.commitAllowingStateLoss();
            }

            mainActivity.showMenu();
        }

        modalProgressFragment = null;
    }

    /**
     * The shorter overloads default to no completion handler and an immediate drain.
     */
    public void displayAlert(final String title, final String message) {
        displayAlert(title, message, false);
    }

    public void displayAlert(final String title, final String message, boolean afterTransition) {
        displayAlert(title, message, null, afterTransition);
    }

    public void displayAlert(final String title, final String message, Runnable completionHandler) {
        displayAlert(title, message, completionHandler, false);
    }

    /**
     * Queues a one-button alert. The completion handler runs exactly once, whether the user taps
     * OK or the dialog is dismissed another way, such as with back.
     */
    public void displayAlert(final String title, final String message, final Runnable completionHandler, boolean afterTransition) {
        pendingAlertRunnables.add(new Runnable() {
            @Override
            public void run() {
                // Created inside run, so each shown dialog gets its own flag. Tapping OK sets it
                // and runs the handler. The dismissal that follows sees true and skips, which
                // stops the handler running twice.
                final MutableBoolean completed = new MutableBoolean(false);

                Activity activity = getFrontmostActivity();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        completed.setValue(true);
                        if (completionHandler != null) {
                            completionHandler.run();
                        }
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!completed.booleanValue()) {
                            completed.setValue(true);
                            if (completionHandler != null) {
                                completionHandler.run();
                            }
                        }
                    }
                });

                alertDialog.show();
            }
        });

        // Either way the alert waits in the queue if no activity is current; afterTransition only
        // adds the 1500 ms delay before the drain.
        if (afterTransition) {
            processPendingAlertRunnablesAfterTransition();
        } else {
            processPendingAlertRunnables();
        }
    }

    /**
     * Dialogs attach to the injected current activity; being protected, a subclass can choose
     * another host.
     */
    protected Activity getFrontmostActivity() {
        return currentActivity;
    }

    public void displayConfirmDialog(final String title, final String message, final String cancelButtonTitle, final Runnable cancelRunnable, final String acceptButtonTitle, final Runnable acceptRunnable) {
        displayConfirmDialog(title, message, cancelButtonTitle, cancelRunnable, acceptButtonTitle, acceptRunnable, false);
    }

    /**
     * Two-button variant of displayAlert. A dismissal without a button press counts as cancel, so
     * cancelRunnable runs then. The completed flag keeps accept and cancel from both firing for
     * one dialog.
     */
    public void displayConfirmDialog(final String title, final String message, final String cancelButtonTitle, final Runnable cancelRunnable, final String acceptButtonTitle, final Runnable acceptRunnable, boolean afterTransition) {
        final MutableBoolean completed = new MutableBoolean(false);

        pendingAlertRunnables.add(new Runnable() {
            @Override
            public void run() {
                Activity activity = getFrontmostActivity();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(acceptButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        completed.setValue(true);
                        if (acceptRunnable != null) {
                            acceptRunnable.run();
                        }
                    }
                });
                builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        completed.setValue(true);
                        if (cancelRunnable != null) {
                            cancelRunnable.run();
                        }
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!completed.booleanValue()) {
                            completed.setValue(true);
                            if (cancelRunnable != null) {
                                cancelRunnable.run();
                            }
                        }
                    }
                });

                alertDialog.show();
            }
        });

        if (afterTransition) {
            processPendingAlertRunnablesAfterTransition();
        } else {
            processPendingAlertRunnables();
        }
    }

    /**
     * Drains the queue 1.5 s later on the main thread. An alert raised during an activity change
     * is then built against whichever activity is current by that time.
     */
    protected void processPendingAlertRunnablesAfterTransition() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                processPendingAlertRunnables();
            }
        }, 1500);
    }

    /**
     * Runs queued actions in FIFO order until the queue is empty, so actions added while draining
     * also run in this pass. Each is removed before it runs, so a failing one is not retried; with
     * no current activity nothing is removed.
     */
    protected void processPendingAlertRunnables() {
        if (currentActivity != null) {
            while (pendingAlertRunnables.size() > 0) {
                pendingAlertRunnables.remove().run();
            }
        }
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    /**
     * Entering multiplayer only hides the main menu; the connection itself is handled elsewhere.
     */
    public void enterMultiplayer() {
        mainActivity.hideMenu();
    }

    public void exitMultiplayer() {
        cardGameLifecycleManager.backToMenu();
    }

    public void terminateMultiplayerConnections() {
        multiplayerConnectionController.terminateMultiplayerConnections();
    }

    public void navigateMultiplayerToMainMenu() {
        multiplayerNavController.navigateMultiplayerToMainMenu();
    }

    public void showAddTokens() {
        multiplayerNavController.showAddTokens();
    }

    public void showInviteFriends() {
        multiplayerNavController.showInviteFriends();
    }

    /**
     * Closes the in-game options on the main activity and any standalone multiplayer activities
     * the nav controller has open.
     */
    public void hideMultiplayerGameOptions() {
        mainActivity.hideMultiplayerGameOptions();
        multiplayerNavController.hideStandaloneActivities();
    }

    /**
     * Routes a push payload by its keys: invites are dropped while the player is at or joining a
     * table, repeats are dropped, then friend-online, system or friend-request, and all other
     * kinds each get their own foreground and background handling.
     */
    public void handlePushNotificationUserInfo(Map<String, Object> userInfo) {
        if (userInfo.containsKey("invite")) {
            // An awaiting join uuid, a current table or a running game each mean the player is
            // already busy, so the invite is ignored.
            if (multiplayerState.getAwaitingJoinTableUuid() != null || multiplayerState.getCurrentTable() != null || multiplayerState.getGame() != null) {
                logger.debug("Ignore invite push notification: player is at table");
                return;
            }
        }

        // A payload id replaces the shared default. Example with id 7: accepted at t=0; a repeat
        // at t=30s finds a stored time later than now minus 60000 ms and is dropped; one at t=60s
        // or later is accepted and resets the stored time.
        int notificationId = DefaultPushNotificationId;
        if (userInfo.containsKey("notificationId")) {
            notificationId = ((Number)userInfo.get("notificationId")).intValue();

            Date date = new Date();
            long dateMs = date.getTime() - 60000;

            Date previouslyNotifiedDate = handledPushNotificationIds.get(notificationId);
            if (previouslyNotifiedDate == null || previouslyNotifiedDate.getTime() <= dateMs) {
                handledPushNotificationIds.put(notificationId, date);
            } else {
                logger.debug("Ignore push notification: duplicate notificationId");
                return;
            }
        }

        // The "aps" map must be present. Its alert text falls back to the top-level "localMessage"
        // when missing.
        Map<String, Object> apsInfo = (Map<String, Object>)userInfo.get("aps");
        String alert = (String)apsInfo.get("alert");
        if (alert == null) {
            alert = (String)userInfo.get("localMessage");
        }
        String sound = (String)apsInfo.get("sound");
        if (sound != null) {
            // Only the part before the first dot is kept, e.g. "ding.caf" becomes "ding", which
            // matches a raw resource name used in the sound URI.
            sound = sound.split("\\.")[0];
        }

        if (userInfo.containsKey("friendOnline") && alert != null) {
            // Foreground means an activity is current, the same test isAppInBackground uses.
            boolean applicationInForeground = currentActivity != null;

            // Whether to show the friend notification depends on the user's setting
            boolean showNotification = false;
            // The stored int is used as an index into the enum constants, so their order is part
            // of the stored setting. Always shows anywhere, InApp only in the foreground,
            // InMultiplayer only in the foreground with multiplayer active.
            AccountKeys.FriendNotificationsShown friendNotificationsShown = AccountKeys.FriendNotificationsShown.values()[appKeyValueStore.getInt("ASAccountFriendNotificationsShownKey")];
            switch (friendNotificationsShown) {
                case Always:
                    showNotification = true;
                    break;
                case InApp:
                    showNotification = applicationInForeground;
                    break;
                case InMultiplayer:
                    showNotification = applicationInForeground && multiplayerController.isMultiplayerActive();
                    break;
                default:
                    break;
            }

            if (showNotification) {
                // Foreground friend alerts use an in-app banner; a system notification is used
                // only when the app is in the background.
                if (applicationInForeground) {
                    showNotificationBanner(alert);
                } else {
                    showLocalNotificationFromPushNotificationUserInfo(notificationId, alert, sound, userInfo);
                }
            }
        } else if (userInfo.containsKey("systemNotification") || userInfo.containsKey("friendRequestAccepted")) {
            if (alert != null) {
                showLocalNotificationFromPushNotificationUserInfo(notificationId, alert, sound, userInfo);
            }
        } else {
            // In the foreground, a nudge shows as a marquee with the alert sound. Any other
            // payload is posted whole to "RemoteNotification" observers, even without alert text.
            // In the background, only payloads with text become notifications.
            if (currentActivity != null) {
                if (userInfo.containsKey("nudge")) {
                    marqueeAlertManager.showMessage(alert, multiplayerAlertSound);
                } else {
                    notificationCenter.postNotification("RemoteNotification", userInfo);
                }
            } else {
                if (alert != null) {
                    showLocalNotificationFromPushNotificationUserInfo(notificationId, alert, sound, userInfo );
                }
            }
        }
    }

    private void showNotificationBanner(String message) {
        NotificationBanner notificationBanner = new NotificationBanner(message);
        notificationBannerManager.showNotificationBanner(notificationBanner);
    }

    /**
     * Builds a system notification that opens NotificationHandlerActivity with the whole payload
     * as an extra, so the tap can be handled from the original data.
     */
    private void showLocalNotificationFromPushNotificationUserInfo(int notificationId, String alert, String sound, Map<String, Object> userInfo) {
        Intent launchIntent = new Intent(context, NotificationHandlerActivity.class);

        // The cast requires the payload map to be Serializable, which holds for map types such as
        // HashMap.
        launchIntent.putExtra("NotificationUserInfo", (Serializable)userInfo);

        // Android matches PendingIntents by intent and request code but not by extras, so a random
        // code keeps each payload from replacing an earlier pending tap intent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                RandomUtil.randomInt(1000 * 1000),
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder notification = new Notification.Builder(context);
        notification.setSmallIcon(R.drawable.notification_icon);
        notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        notification.setContentTitle(alert);
        notification.setContentIntent(contentIntent);
        notification.setOnlyAlertOnce(false);
        notification.setTicker(alert);

        makeHighPriority(notification);
        applyAccentColor(notification);
        applyNotificationChannel(notification);

        // Without a sound name the builder gets no custom sound and the channel's settings apply.
        if (sound != null) {
            notification.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Payloads with the same id replace one another; those without an id share the default id.
        notificationManager.notify(notificationId, notification.build());
    }

    /**
     * External payloads go to "ExternalRemoteNotification" observers at once when an activity is
     * current; otherwise setCurrentActivity posts them later.
     */
    public void handleExternalPushNotificationUserInfo(Map<String, Object> userInfo) {
        if (currentActivity != null) {
            notificationCenter.postNotification("ExternalRemoteNotification", userInfo);
        } else {
            pendingExternalPushNotifications.add(userInfo);
        }
    }

    public void showAppInAppStore() {
        if (currentActivity != null) {
            // The app store URL comes from a format resource filled with this app's package name;
            // nothing happens in the background.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(context.getString(R.string.app_store_app_url_format), context.getPackageName())));
            currentActivity.startActivity(intent);
        }
    }

    public boolean isAppInBackground() {
        return currentActivity == null;
    }

    public Drawable getRandomAvatarImage() {
        return cardGamePlayerImageService.getRandomAvatarImage();
    }

    /**
     * Opens the help screen on the community policy entry, passed as the InitialIdExtrasKey extra;
     * it does nothing without a current activity.
     */
    public void showCommunityPolicy() {
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, HelpActivity.class);
            intent.putExtra("InitialIdExtrasKey", "community-policy-7705e49088");
            currentActivity.startActivity(intent);
        }
    }

    // Dependency Injection

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController) {
        this.multiplayerConnectionController = multiplayerConnectionController;
    }

    public void setCardGameLifecycleManager(CardGameLifecycleManager<CardGame<?, ?>> cardGameLifecycleManager) {
        this.cardGameLifecycleManager = cardGameLifecycleManager;
    }

    public void setMultiplayerNavController(MultiplayerNavController multiplayerNavController) {
        this.multiplayerNavController = multiplayerNavController;
    }

    public void setCardGamePlayerImageService(CardGamePlayerImageService cardGamePlayerImageService) {
        this.cardGamePlayerImageService = cardGamePlayerImageService;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setMarqueeAlertManager(MarqueeAlertManager marqueeAlertManager) {
        this.marqueeAlertManager = marqueeAlertManager;
    }

    /**
     * Setting a non-null activity flushes the buffered external payloads, then drains queued
     * alerts. Setting null only marks the app as backgrounded and leaves both queues untouched.
     */
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
        if (currentActivity != null) {
            // Copying and clearing before posting means the loop never iterates the field itself,
            // and the list is already empty while observers run.
            List<Map<String, Object>> pendingNotifications = new ArrayList<>(pendingExternalPushNotifications);
            pendingExternalPushNotifications.clear();

            for (Map<String, Object> userInfo : pendingNotifications) {
                notificationCenter.postNotification("ExternalRemoteNotification", userInfo);
            }

            // Keep the alerts in the queue if the multiplayer menu can't show them yet
            if (!(this.currentActivity instanceof MultiplayerMenuActivity) || ((MultiplayerMenuActivity)this.currentActivity).canShowAlerts()) {
                // Alerts are drained here for any other activity, or for a multiplayer menu that
                // reports it can show them.
                processPendingAlertRunnables();
            }
        }
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setNotificationBannerManager(NotificationBannerManager notificationBannerManager) {
        this.notificationBannerManager = notificationBannerManager;
    }
}
