/*
 * Handles the end of a deal by gathering an app-specific action and a pause based on game speed
 * into one finishable set. The game buttons are shown at once rather than after the pause. When
 * the set completes, the notification processor is told this notification is done. Subclasses
 * change the extra work by overriding performAppSpecificActions.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.GameSpeedUtil;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.notification.Notification;

public class DealDidEndNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    @Override
    protected void handleInternalInsideSceneTransaction(final Notification notification) {

        final CardGame g = (CardGame)notification.getObject();

        final FinishableSet finishable = new FinishableSet();
        finishable.setName("DealDidEndNotificationHandler.handleInternalInsideSceneTransaction");
        finishable.afterFinished(new Runnable() {

            @Override
            public void run() {
                gameNotificationProcessor.finishedHandlingCurrentNotification(DealDidEndNotificationHandler.this);
            }
        });

        // Start by handling any app-specific actions
        finishable.add(performAppSpecificActions());

        // Wait for a fixed duration (speed-dependent) before proceeding with the game
        finishable.add(AndroidTimedFinishable.withTime(GameSpeedUtil.speedForRange(g.getOptions().getGameSpeed(), 0.3f, 0.2f, 0.1f)));

        // Show the game buttons.
        cardGameLifecycleManager.showGameButtons(g.isMultiplayer());

        // runIfEmpty comes after every add, so completion cannot be reported while a finishable is
        // still unregistered.
        finishable.runIfEmpty();
    }

    /**
     * The base hook returns an empty set, which adds no waiting; an override can return work that
     * the end of the deal must wait for.
     */
    protected Finishable performAppSpecificActions() {
        return new FinishableSet();
    }

    @Override
    public String getHandledNotificationName() {
        return "DealDidEndNotification";
    }
}
