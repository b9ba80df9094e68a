/*
 * Handles the start of a trick. It waits for a short pause chosen from the game speed option, but
 * only while the hand controller is autoplaying. It then tells the notification processor it is
 * done. This is the reverse of the turn handlers, which pause only when not autoplaying.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.GameSpeedUtil;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.notification.Notification;

/**
 * This class performs the actions associated with handling the TrickDidStartNotification.
 * Override this class to customize how trick start events are handled.
 *
 */
public class TrickDidStartNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    @Override
    protected void handleInternalInsideSceneTransaction(Notification n) {
        CardGameType game = (CardGameType) n.getObject();

        FinishableSet animations = new FinishableSet();
        animations.setName("TrickDidStartNotificationHandler.handleInternalInsideSceneTransaction");
        // The callback is attached before the optional pause is added, and runIfEmpty is called
        // last, after every add.
        animations.afterFinished(new Runnable() {
            @Override
            public void run() {
                gameNotificationProcessor.finishedHandlingCurrentNotification(TrickDidStartNotificationHandler.this);
            }
        });

        // Pause between tricks only while autoplaying
        if (handController.isAutoplaying()) {
            animations.add(AndroidTimedFinishable.withTime(GameSpeedUtil.speedForRange(game.getOptions().getGameSpeed(), 0.3f, 0.2f, 0.1f)));
        }

        animations.runIfEmpty();
    }

    @Override
    public String getHandledNotificationName() {
        return "TrickDidStartNotification";
    }

}
