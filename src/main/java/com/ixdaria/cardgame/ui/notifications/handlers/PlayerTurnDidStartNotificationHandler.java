/*
 * Handles the start of a player's turn. It marks that player as current in the score display,
 * passing whether autoplay is on. It then waits for a short speed-based pause, skipped while
 * autoplaying, before telling the notification processor it is done.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.GameSpeedUtil;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.notification.Notification;

/**
 * This class performs the actions associated with handling the PlayerTurnDidStartNotification.
 * Override this class to customize how player start turn events are handled.
 *
 */
public class PlayerTurnDidStartNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    @Override
    protected void handleInternalInsideSceneTransaction(Notification n) {
        Player p = (Player) n.getUserData().get(CardGameNotifications.UserInfoPlayerKey);
        final CardGameType game = (CardGameType)n.getObject();

        // The score display is updated at once, before any pause, so the new current player shows
        // during the wait.
        scoreDisplayController.updateCurrentTurn(p, handController.isAutoplaying());

        FinishableSet animations = new FinishableSet();
        animations.setName("PlayerTurnDidStartNotificationHandler.handleInternalInsideSceneTransaction");

        animations.afterFinished(new Runnable() {
            @Override
            public void run() {
                gameNotificationProcessor.finishedHandlingCurrentNotification(PlayerTurnDidStartNotificationHandler.this);
            }
        });

        // While autoplaying nothing is added, and runIfEmpty below is called either way.
        if (!handController.isAutoplaying()) {
            animations.add(AndroidTimedFinishable.withTime(GameSpeedUtil.speedForRange(game.getOptions().getGameSpeed(), 0.3f, 0.2f, 0.1f)));
        }

        animations.runIfEmpty();
    }

    @Override
    public String getHandledNotificationName() {
        return "PlayerTurnDidStartNotification";
    }

}
