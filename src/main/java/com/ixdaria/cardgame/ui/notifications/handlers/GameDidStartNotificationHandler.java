/*
 * Handles the start of a game. Before the scene transaction it lets the subclass track the options
 * in use. Inside the transaction it resets the scores for the notification's game and waits for
 * earned achievements before telling the processor this notification is done. A private routine
 * cycles card-face sets through the victory and defeat scenes using timed main-looper posts.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.cardgame.ui.scenecontrollers.ScoreDisplayController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.notification.Notification;

import java.util.Arrays;
import java.util.List;

public abstract class GameDidStartNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    /**
     * These two fields are protected so subclasses can read them; both are filled through
     * injection requested in the constructor.
     */
    protected AppKeyValueStore appKeyValueStore;
    protected MultiplayerState multiplayerState;

    public GameDidStartNotificationHandler() {
        super();

        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
    }


    @Override
    protected void handleInternalPreSceneTransaction(Notification notification) {
        // super runs first, then trackGameOptionsUsed receives the inherited game field rather
        // than the notification's object.
        super.handleInternalPreSceneTransaction(notification);

        trackGameOptionsUsed(game);
    }

    @Override
    protected void handleInternalInsideSceneTransaction(final Notification notification) {

        // The notification object is treated as the game whose scores are reset. The score
        // controller is cast to ScoreDisplayController to reach resetScores, and that cast fails
        // at run time if a controller of another type is injected.
        final CardGame g = (CardGame)notification.getObject();

        ((ScoreDisplayController)scoreDisplayController).resetScores(g);

        final FinishableSet finishable = new FinishableSet();
        finishable.setName("GameDidStartNotificationHandler.handleInternalInsideSceneTransaction");
        finishable.afterFinished(new Runnable() {

            @Override
            public void run() {
                gameNotificationProcessor.finishedHandlingCurrentNotification(GameDidStartNotificationHandler.this);
            }
        });

        finishable.add(showAchievementsEarnedForNotification(notification));

        // runIfEmpty comes after the only add, so the processor cannot be released before the
        // achievements finishable is registered.
        finishable.runIfEmpty();
    }

    /**
     * Each face set gets a 10-unit slot: victory at the slot start, reset at +3, defeat at +5 and
     * reset again at +8. For example, v3 starts at 20 and shows defeat at 25. Each show writes the
     * face-set name to the key-value store and wraps the scene change in an explicit start and
     * commit.
     */
    private void debugGameEndCardFan() {
        float startDelay = 0.0f;

        List<String> versions = Arrays.asList("v1", "v2", "v3", "v4", "v5");
        for (final String finalVersion : versions) {
            AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {

                @Override
                public void run() {
                    appKeyValueStore.setString("ASCardFaceSetNameKey", finalVersion);
                    scene.startTransaction();
                    gameEndSceneController.showVictory();
                    scene.commitTransaction();
                }
            }, startDelay);

            AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {

                @Override
                public void run() {
                    gameEndSceneController.resetGraphics(null);
                }
            }, startDelay + 3.0f);

            AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {

                @Override
                public void run() {
                    appKeyValueStore.setString("ASCardFaceSetNameKey", finalVersion);
                    scene.startTransaction();
                    gameEndSceneController.showDefeat();
                    scene.commitTransaction();
                }
            }, startDelay + 5.0f);

            AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {

                @Override
                public void run() {
                    gameEndSceneController.resetGraphics(null);
                }
            }, startDelay + 8.0f);

            startDelay += 10.0f;
        }
    }

    @Override
    public String getHandledNotificationName() {
        return "GameDidStartNotification";
    }

    /**
     * Subclass hook, run once for each start notification before the scene transaction.
     */
    protected abstract void trackGameOptionsUsed(CardGameType game);


    @Override
    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }
}
