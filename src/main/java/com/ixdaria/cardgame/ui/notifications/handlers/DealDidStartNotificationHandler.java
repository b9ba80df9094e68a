/*
 * Handles the start of a deal by putting the deck controller's deal and a pause based on game
 * speed into one finishable set. When that set finishes, a new scene transaction fans out the
 * local player's cards for the current hand. Only after the fan-out finishes is the processor told
 * this notification is done. Completion therefore happens in two stages: first the deal and pause,
 * then the fan-out.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.GameSpeedUtil;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.cardgame.ui.scenecontrollers.DeckController;
import com.ixdaria.notification.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DealDidStartNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    private static final Logger logger = LoggerFactory.getLogger("DealDidStartNotificationHandler");


    @Override
    protected void handleInternalInsideSceneTransaction(final Notification notification) {

        final CardGame g = (CardGame)notification.getObject();

        final FinishableSet finishable = new FinishableSet();
        finishable.setName("DealDidStartNotificationHandler.handleInternalInsideSceneTransaction");
        // The fan-out is wrapped in scene.runInTransaction, so its scene changes are grouped in a
        // transaction of their own.
        finishable.afterFinished(new Runnable() {

            @Override
            public void run() {

                // Fan out player's cards
                scene.runInTransaction(new Runnable() {

                    @Override
                    public void run() {
                        FinishableSet finish = handController.fanOutLocalPlayerCards(g.getCurrentHand());

                        finish.afterFinished(new Runnable() {

                            @Override
                            public void run() {
                                gameNotificationProcessor.finishedHandlingCurrentNotification(DealDidStartNotificationHandler.this);
                            }
                        });
                        // runIfEmpty is called only after the release callback is attached, so
                        // completion is never reported before the processor release is registered.
                        finish.runIfEmpty();
                    }
                });
            }
        });

        // The deck controller field is cast to DeckController to reach dealCards; if a controller
        // of another type is injected, the cast throws ClassCastException at run time.
        finishable.add( ( (DeckController)deckController ).dealCards(g) );

        // Wait for a fixed duration (speed-dependent) before proceeding with the game
        finishable.add(AndroidTimedFinishable.withTime(GameSpeedUtil.speedForRange(g.getOptions().getGameSpeed(), 0.3f, 0.2f, 0.1f)));
    }

    @Override
    public String getHandledNotificationName() {
        return "DealDidStartNotification";
    }
}
