/*
 * When a saved Hearts game resumes, reopens the card exchange if the current hand is in either
 * exchange stage, and otherwise marks the current player as on turn.
 */
package com.ixdaria.hearts.cardgame.ui.notifications.handlers;

import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.cardgame.ui.notifications.handlers.SavedGameDidContinueNotificationHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.cardgame.ui.scenecontrollers.HeartsExchangeController;
import com.ixdaria.notification.Notification;

public class HeartsSavedGameDidContinueNotificationHandler extends SavedGameDidContinueNotificationHandler<HeartsGame> {

    private HeartsExchangeController exchangeController;

    public HeartsSavedGameDidContinueNotificationHandler() {
        DependencyInjector.requestInjection(this, HeartsExchangeController.class);
    }

    @Override
    protected void performAppSpecificActions(final Notification notification, final FinishableSet finishables) {
        // Stages are compared by reference; every stage other than the two exchange stages,
        // including those after the exchange, takes the turn branch.
        if (this.game.getCurrentHand().getCurrentStage() != HeartsHandGameplayStage.ExchangeCardsStage &&
                this.game.getCurrentHand().getCurrentStage() != HeartsHandGameplayStage.ExchangeCardsWaitStage) {
            this.scoreDisplayController.updateCurrentTurn(this.game.getCurrentHand().getCurrentPlayer(), false);
        } else {
            // The Finishable from startExchange is discarded instead of being added to
            // finishables, so the resume flow does not wait for the exchange to appear.
            this.exchangeController.startExchange(this.game.getCurrentHand().getDirection());
        }
    }

    public void setHeartsExchangeController(HeartsExchangeController exchangeController) {
        this.exchangeController = exchangeController;
    }
}
