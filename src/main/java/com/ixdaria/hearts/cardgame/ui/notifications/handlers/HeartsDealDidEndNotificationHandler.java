/*
 * Reacts to the end of a Hearts deal by either starting a card exchange or showing scores, and
 * returns one FinishableSet that groups every queued step. The exchange controller is not set in
 * the constructor; it arrives later through setHeartsExchangeController after the injection
 * request, so performAppSpecificActions depends on that setter having run. The game,
 * scoreDisplayController, localPlayer and handController fields come from the base handler.
 */
package com.ixdaria.hearts.cardgame.ui.notifications.handlers;

import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.hearts.HeartsExchangeDirection;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.ui.notifications.handlers.DealDidEndNotificationHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.cardgame.ui.scenecontrollers.HeartsExchangeController;

public class HeartsDealDidEndNotificationHandler extends DealDidEndNotificationHandler<HeartsGame> {

    private HeartsExchangeController exchangeController;

    public HeartsDealDidEndNotificationHandler() {
        DependencyInjector.requestInjection(this, HeartsExchangeController.class);
    }

    @Override
    protected Finishable performAppSpecificActions() {
        final FinishableSet finishables = new FinishableSet();

        HeartsHand hand = this.game.getCurrentHand();
        // A direction of None means no cards are passed this hand, so the else branch shows every
        // player's hand scores and passes null to updateCurrentTurn, marking no player as on turn.
        if (hand.getDirection() != HeartsExchangeDirection.None) {
            finishables.add(this.exchangeController.startExchange(hand.getDirection()));
            finishables.add(this.scoreDisplayController.showHandScoresExceptForLocalPlayer());
            this.scoreDisplayController.updateCurrentTurn(this.localPlayer, false);
            this.handController.setCardPlayingAllowed(true);
        } else {
            finishables.add(this.scoreDisplayController.showHandScores());
            this.scoreDisplayController.updateCurrentTurn(null, false);
        }

        return finishables;
    }

    public void setHeartsExchangeController(HeartsExchangeController heartsExchangeController) {
        this.exchangeController = heartsExchangeController;
    }
}
