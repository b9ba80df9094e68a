/*
 * Handles the end of a hand. Achievements are prepared before the scene transaction. Inside it,
 * hand analytics are cached, the processor is paused, trick counts update at once, the game score
 * updates after a delay, and autoplay is turned off. A finishable set gathers optional local-card
 * cleanup, achievements, app-specific actions and a speed-based wait. When the set finishes,
 * cleanup clears the hand base, marks the notification handled and restarts the processor only if
 * the subclass allows it.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.GameSpeedUtil;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.notification.Notification;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandDidEndNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    private static final Logger logger = LoggerFactory.getLogger("HandDidEndNotificationHandler");

    // Achievements for the notification, created before the scene transaction
    private Finishable achievementFinishable;

    /**
     * This step must run before the inside-transaction step, which adds the stored
     * achievementFinishable to its set.
     */
    @Override
    protected void handleInternalPreSceneTransaction(Notification notification) {
        super.handleInternalPreSceneTransaction(notification);

        achievementFinishable = showAchievementsEarnedForNotification(notification);
    }

    @Override
    protected void handleInternalInsideSceneTransaction(final Notification notification) {

        logger.trace("Hand Ended");

        final CardGame g = (CardGame)notification.getObject();

        // The hand is read from the notification's user data under UserInfoHandKey and drives the
        // cleanup choice, the analytics and the score updates.
        CardGameHand hand = (CardGameHand)notification.getUserData().get(CardGameNotifications.UserInfoHandKey);

        final FinishableSet finishable = new FinishableSet();
        finishable.setName("HandDidEndNotificationHandler.handleInternalInsideSceneTransaction");

        if (shouldCleanupHandBase(hand)) {

            // Move the local player's cards.
            Finishable moveCardsFinish = handController.cleanupBottomPlayersCards();
            finishable.add(moveCardsFinish);
        }

        final Map<String, Object> options = new HashMap<String, Object>() {
            {
                put("Context", g.isMultiplayer() ? "Multiplayer" : "Singleplayer");
            }
        };

        analytics.cacheEvent("Gameplay/HandEnded", options);

        // One CardPlayed event is cached per completed trick, all with the same context; for
        // example, a hand with 13 completed tricks caches one HandEnded and 13 CardPlayed events.
        for (int i=0; i<hand.getCompletedTricks().size(); i++) {
            analytics.cacheEvent("Gameplay/CardPlayed", options);
        }

        // Pause processing of further notifications.
        gameNotificationProcessor.pause();

        // Update the trick counts for the hand.
        scoreDisplayController.updateTricksWonCountsForHand(hand);

        // Update the game score after a short delay.
        AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {

            @Override
            public void run() {

                // The delayed score update opens its own scene transaction because it runs from a
                // later main-looper post.
                scene.runInTransaction(new Runnable() {

                    @Override
                    public void run() {
                        scoreDisplayController.updateGameScoreForGame((CardGameType)g);
                    }
                });
            }
        }, 0.5f);

        handController.setAutoplaying(hand, false);

        finishable.add(achievementFinishable);

        // Allow custom app-specific actions to occur.
        finishable.add(performAppSpecificActions(notification));

        // cleanup is the completion callback, and it is the only place in this class that calls
        // finishedHandlingCurrentNotification.
        finishable.afterFinished(new Runnable() {

            @Override
            public void run() {
                HandDidEndNotificationHandler.this.cleanup();
            }
        });

        // Wait for a fixed duration (speed-dependent) before proceeding with the game
        finishable.add(AndroidTimedFinishable.withTime(GameSpeedUtil.speedForRange(g.getOptions().getGameSpeed(), 0.3f, 0.2f, 0.1f)));

        finishable.runIfEmpty();
    }

    @Override
    public String getHandledNotificationName() {
        return "HandDidEndNotification";
    }

    public Finishable performAppSpecificActions(Notification notification) { return new FinishableSet(); }

    /**
     * The base returns false, so the local player's cards are moved only when a subclass opts in.
     */
    public boolean shouldCleanupHandBase(CardGameHand h) {
        return false;
    }

    /**
     * Runs in a scene transaction. In this class shouldStartGameNotificationProcessor returns
     * false, so the processor paused during handling stays paused unless an override returns true.
     */
    public void cleanup() {

        scene.runInTransaction(new Runnable() {

            @Override
            public void run() {

                // Clean up the hand base.
                handController.cleanupHandBase();

                gameNotificationProcessor.finishedHandlingCurrentNotification(HandDidEndNotificationHandler.this);

                if (shouldStartGameNotificationProcessor()) {
                    gameNotificationProcessor.start();
                }
            }
        });
    }

    public boolean shouldStartGameNotificationProcessor() {
        return false;
    }
}
