/*
 * Runs the end-of-game flow. On the end notification it erases a single-player save, shows victory
 * or defeat, hides hand scores, records the result and waits for the achievements display. It then
 * either shows the end dialog or, in a multiplayer game with no table and no matchmaking, leaves
 * after a delay. The dialog's Play Again and Stop choices, the back button and the delayed leave
 * all go through showAdIfNeededAndContinue. That method may show a fullscreen ad before
 * continueGame restarts the game, leaves the table or returns to the menu.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.ads.controllers.BannerAdController;
import com.ixdaria.android.ads.controllers.FullscreenAdController;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.cardgame.ui.view.GameEndDialog;
import com.ixdaria.cardgame.ui.view.GameEndDialogDelegate;
import com.ixdaria.cardgame.ui.view.GameplayDialog;
import com.ixdaria.cardgame.ui.view.GameplayDialogLifecycleManager;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.notification.Notification;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galroren.util.Factory;
import com.galroren.util.Function;

import java.util.HashMap;

public abstract class GameDidEndNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> implements GameEndDialogDelegate {

    private AdHelper adHelper;
    private AppConfig appConfig;
    private BannerAdController bannerAdController;
    private FullscreenAdController fullscreenAdController;
    private MultiplayerController<CardGameType> multiplayerController;
    private MultiplayerState multiplayerState;
    /**
     * The injected game is the one read throughout this class; the notification's object is never
     * used here.
     */
    private CardGameType game;
    private Activity mainActivity;
    /**
     * Owns the end dialog's lifetime: showDialog, closeDialog and getDialog all go through it, and
     * handleBackButton treats a null getDialog as no dialog showing.
     */
    private GameplayDialogLifecycleManager<CardGameType> gameEndDialogLifecycleManager;

    public GameDidEndNotificationHandler() {
        super();

        DependencyInjector.requestInjection(this, "BannerAdController", "bannerAdController");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, AdHelper.class);
        DependencyInjector.requestInjection(this, FullscreenAdController.class);
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");

        // appConfig is read right after the injection requests, so the AppConfig injection must
        // have set it by this point. The default of 500 becomes a postDelayed delay in
        // milliseconds.
        this.appConfig.registerDefaultValue("GameDidEndBackToMenuDelay", 500);

        DependencyInjector.registerObject(this, GameDidEndNotificationHandler.class);

        // The factory hands dialog construction to createGameEndDialog, so the title and setup
        // follow game and localPlayer as they are when the manager asks for a dialog, not when
        // this handler is built.
        this.gameEndDialogLifecycleManager = new GameplayDialogLifecycleManager<>(new Factory<GameplayDialog<CardGameType>>() {

            @Override
            public GameplayDialog<CardGameType> create() {
                return createGameEndDialog();
            }
        });
    }

    @Override
    protected void handleInternalInsideSceneTransaction(final Notification notification) {

        if (!game.isMultiplayer()) {
            cardGameLifecycleManager.eraseSavedGame();
        }

        final FinishableSet finishable = new FinishableSet();
        finishable.setName("GameDidEndNotificationHandler.handleInternalInsideSceneTransaction");
        // The dialog or the delayed leave starts only once the achievements finishable completes,
        // so achievements come before the end choice.
        finishable.afterFinished(new Runnable() {

            @Override
            public void run() {
                continueEndOfGameUIFlowAfterAchievements(game);
            }
        });

        finishable.add(showAchievementsEarnedForNotification(notification));

        if (game.playerDidWin(localPlayer)) {
            gameEndSceneController.showVictory();
        } else {
            gameEndSceneController.showDefeat();
        }

        scoreDisplayController.hideHandScores();

        // Any dialog still open is closed here; a fresh one is built later through the factory.
        hideGameEndView();
        trackGameResult(game);

        finishable.runIfEmpty();
    }

    @Override
    public String getHandledNotificationName() {
        return "GameDidEndNotification";
    }

    /**
     * Returns true when a dialog exists and the press was handled as Stop Playing with no
     * time-out; false leaves the back press to the caller.
     */
    public boolean handleBackButton() {
        GameEndDialog dialog = (GameEndDialog) gameEndDialogLifecycleManager.getDialog();

        if (dialog != null) {
            gameEndDialogDidSelectStopPlaying(dialog, false);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Both dialog choices close the dialog and log to Crashlytics when it is active, then pass on
     * different playAgain flags.
     */
    @Override
    public void gameEndDialogDidSelectStopPlaying(GameEndDialog gameEndDialog, boolean timeExceeded) {
        hideGameEndView();

        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics.getInstance().log("gameEndDialogDidSelectStopPlaying(Time=" + System.currentTimeMillis() + ", ThreadId=" + Thread.currentThread().getId() + ")");
        }

        showAdIfNeededAndContinue(false);
    }

    @Override
    public void gameEndDialogDidSelectPlayAgain(GameEndDialog gameEndDialog) {
        hideGameEndView();

        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics.getInstance().log("gameEndDialogDidSelectPlayAgain(Time=" + System.currentTimeMillis() + ", ThreadId=" + Thread.currentThread().getId() + ")");
        }

        showAdIfNeededAndContinue(true);
    }

    /**
     * Nothing is added to this set, so releasing the processor depends only on runIfEmpty below
     * and not on the dialog choice or the delayed leave.
     */
    private Finishable continueEndOfGameUIFlowAfterAchievements(final CardGameType g) {
        final FinishableSet finish = new FinishableSet();
        finish.setName("GameDidEndNotificationHandler.continueEndOfGameUIFlowAfterAchievements");
        finish.afterFinished(new Runnable() {

            @Override
            public void run() {

                gameNotificationProcessor.finishedHandlingCurrentNotification(GameDidEndNotificationHandler.this);
            }
        });

        // Example: a multiplayer game with no table that is not matchmaking skips the dialog and
        // posts leaveTableAfterDelay on the main looper. Every other case, including every
        // single-player game, shows the dialog.
        if (g.isMultiplayer() && !multiplayerState.isMatchmaking() && multiplayerState.getCurrentTable() == null) {
            // No table to return to: leave after a 5 second delay.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    leaveTableAfterDelay();
                }
            }, 5000L);
        } else {
            gameEndDialogLifecycleManager.showDialog();
        }

        finish.runIfEmpty();

        return finish;
    }

    /**
     * If multiplayerState no longer holds a game, this does nothing, so continueGame is never
     * reached from here.
     */
    protected void leaveTableAfterDelay() {
        CardGameType g = (CardGameType)multiplayerState.getGame();

        if (g != null) {
            if (AndroidUtils.isCrashlyticsActive()) {
                FirebaseCrashlytics.getInstance().log("leaveTableAfterDelay(Time=" + System.currentTimeMillis() + ", ThreadId=" + Thread.currentThread().getId() + ")");
            }

            // Continue without playing again.
            showAdIfNeededAndContinue(false);
        }
    }

    private void hideGameEndView() {
        gameEndDialogLifecycleManager.closeDialog(true);
    }

    /**
     * Reached only through the lifecycle manager's factory; the title depends on whether
     * localPlayer won, and multiplayer and single-player games get different setups.
     */
    private GameEndDialog createGameEndDialog() {
        GameEndDialog gameEndDialog = new GameEndDialog(mainActivity, this);

        if (game.playerDidWin(localPlayer)) {
            gameEndDialog.setTitle("Congratulations!");
        } else {
            gameEndDialog.setTitle("Try Again");
        }

        if (game.isMultiplayer()) {
            gameEndDialog.setupForMultiplayer(1.75f);
        } else {
            gameEndDialog.setupForSinglePlayer();
        }

        return gameEndDialog;
    }

    /**
     * A fullscreen ad is tried only when advertising is active and end-of-game ads exist for this
     * game mode; otherwise continueGame runs at once on the calling thread.
     */
    private void showAdIfNeededAndContinue(final boolean playAgain) {
        if (adHelper.isAdvertisingActive() && adHelper.hasEndOfGameAds(game.isMultiplayer())) {
            // The banner stays hidden after this point unless continueGame restarts the game with
            // advertising active.
            bannerAdController.hideBannerAd(false, null);

            Function<Boolean> onAdDismissed = new Function<Boolean>() {
                @Override
                public void run(Boolean adConsumed) {
                    // When the ad reports that it was consumed, this callback does not continue
                    // the game; continueGame is posted only for false.
                    if (!adConsumed) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                continueGame(playAgain);
                            }
                        });
                    }
                }
            };

            Runnable onAdUnavailable = new Runnable() {
                @Override
                public void run() {
                    // Example: Stop Playing with no ad available waits the configured delay (500
                    // ms by default) before continueGame runs, while Play Again posts with no
                    // delay.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            continueGame(playAgain);
                        }
                    }, playAgain ? 0 : appConfig.getInteger("GameDidEndBackToMenuDelay"));
                }
            };

            fullscreenAdController.tryShowFullscreenAd(new HashMap<String, Object>() {
                {
                    put("AdContext", "EndOfGame");
                }
            }, onAdDismissed, onAdUnavailable);
        } else {
            continueGame(playAgain);
        }
    }

    /**
     * A multiplayer game with no current table never restarts, so Play Again in that case ends in
     * didLeaveTable(null, false).
     */
    private void continueGame(boolean playAgain) {
        boolean isMultiplayerGame = game.isMultiplayer();
        boolean shouldRestartGame = playAgain;

        if (isMultiplayerGame && multiplayerState.getCurrentTable() == null) {
            shouldRestartGame = false;
        }

        scene.runInTransaction(new Runnable() {

            @Override
            public void run() {
                // Ensure that the scores are hidden.
                scoreDisplayController.hideGameScores();
            }
        });

        if (shouldRestartGame) {
            if (adHelper.isAdvertisingActive()) {
                bannerAdController.showBannerAd();
            }

            if (isMultiplayerGame) {
                multiplayerController.prepareForAnotherGame();
            } else {
                cardGameLifecycleManager.startSinglePlayerGame();
            }
        } else {
            if (isMultiplayerGame) {
                // The table is checked again here: with a table the controller leaves it, and
                // without one didLeaveTable is called directly with null and false.
                if (multiplayerState.getCurrentTable() != null) {
                    multiplayerController.leaveTable();
                } else {
                    multiplayerController.didLeaveTable(null, false);
                }
            } else {
                cardGameLifecycleManager.backToMenu();
            }
        }
    }

    /**
     * Subclass hook, called once from each end-of-game notification after the victory or defeat
     * scene is set up.
     */
    protected abstract void trackGameResult(CardGameType game);


    /**
     * Each setter matches a property name passed to requestInjection in the constructor.
     */
    public void setBannerAdController(BannerAdController bannerAdController) {
        this.bannerAdController = bannerAdController;
    }

    public void setFullscreenAdController(FullscreenAdController fullscreenAdController) {
        this.fullscreenAdController = fullscreenAdController;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setAdHelper(AdHelper adHelper) {
        this.adHelper = adHelper;
    }

    @Override
    public void setGame(CardGameType game) {
        this.game = game;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setMultiplayerController(MultiplayerController<CardGameType> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }
}
