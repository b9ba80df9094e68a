/*
 * Handles the end of a player's turn by waiting for a short pause chosen from the game speed
 * option, then telling the notification processor that this notification is done. While the hand
 * controller is autoplaying, no pause is added and the set holds nothing to wait on.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.GameSpeedUtil;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.notification.Notification;

/**
 * This class performs the actions associated with handling the PlayerTurnDidEndNotification.
 * Override this class to customize how player end turn events are handled.
 *
 */
public class PlayerTurnDidEndNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    @Override
    protected void handleInternalInsideSceneTransaction(Notification n) {
        CardGameType game = (CardGameType) n.getObject();

        FinishableSet animations = new FinishableSet();
        animations.setName("PlayerTurnDidEndNotificationHandler.handleInternalInsideSceneTransaction");

        // The completion callback is attached before the optional pause, and runIfEmpty is called
        // after it either way.
        animations.afterFinished(new Runnable() {
            @Override
            public void run() {
                gameNotificationProcessor.finishedHandlingCurrentNotification(PlayerTurnDidEndNotificationHandler.this);
            }
        });

        if (!handController.isAutoplaying()) {
            // The three values 0.3, 0.2 and 0.1 are given to GameSpeedUtil, which picks the pause
            // from the game's speed option.
            animations.add(AndroidTimedFinishable.withTime(GameSpeedUtil.speedForRange(game.getOptions().getGameSpeed(), 0.3f, 0.2f, 0.1f)));
        }
        animations.runIfEmpty();
    }

    @Override
    public String getHandledNotificationName() {
        return "PlayerTurnDidEndNotification";
    }

}
