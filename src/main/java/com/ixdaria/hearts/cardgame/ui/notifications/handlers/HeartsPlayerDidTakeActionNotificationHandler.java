/*
 * Handles Hearts actions other than card plays: exchange actions, Shooter's Choice actions, and
 * any other action, which is logged and shown as an alert by that player. For an exchange, the UI
 * work runs only once the hand's stage is past ExchangeCardsWaitStage, so exchanges taken before
 * then change nothing on screen. setHandController keeps a HeartsHandController-typed reference to
 * the same controller the base class holds. The exchange controller is injected through its
 * setter.
 */
package com.ixdaria.hearts.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.cardgame.hearts.action.HeartsExchangeAction;
import com.ixdaria.cardgame.hearts.action.ShootersChoiceAction;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.MainActivity;
import com.ixdaria.cardgame.ui.notifications.handlers.PlayerDidTakeActionNotificationHandler;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.cardgame.ui.scenecontrollers.HeartsExchangeController;
import com.ixdaria.hearts.cardgame.ui.scenecontrollers.HeartsHandController;
import com.ixdaria.notification.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartsPlayerDidTakeActionNotificationHandler extends PlayerDidTakeActionNotificationHandler<HeartsGame> {

    private static final Logger logger = LoggerFactory.getLogger("HeartsPlayerDidTakeActionNotificationHandler");

    private HeartsExchangeController exchangeController;
    private HeartsHandController heartsHandController;

    private MainActivity mainActivity;

    public HeartsPlayerDidTakeActionNotificationHandler() {
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, HeartsExchangeController.class);
    }

    @Override
    protected Finishable handleNonPlayCardAction(final Notification notification, HeartsGame game, Player player, Action action) {
        final FinishableSet finishables = new FinishableSet();
        finishables.setName("HeartsPlayerDidTakeActionNotificationHandler.handleNonPlayCardAction");

        final HeartsHand hand = (HeartsHand)notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);

        if (action instanceof HeartsExchangeAction) {
            // Stages are compared by intValue, so this relies on later stages having larger
            // numbers; an equal or lower stage skips all exchange UI and returns an empty set.
            if (hand.getCurrentStage().intValue() > HeartsHandGameplayStage.ExchangeCardsWaitStage.intValue()) {
                finishables.add(this.exchangeController.endExchange());
                finishables.add(this.heartsHandController.animateNewExchangeCardsIntoHand());
                finishables.add(this.scoreDisplayController.showHandScores());

                // Organize the cards after a short delay.
                AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {
                    @Override
                    public void run() {
                        HeartsPlayerDidTakeActionNotificationHandler.this.scene.runInTransaction(new Runnable() {
                            @Override
                            public void run() {
                                // Both moves run in one scene transaction: the bottom player's
                                // cards are organized first, then the other players' exchange
                                // cards are moved.
                                HeartsPlayerDidTakeActionNotificationHandler.this.handController.organizeBottomPlayersCards(hand);
                                HeartsPlayerDidTakeActionNotificationHandler.this.heartsHandController.moveNonHumanPlayerExchangeCards();
                            }
                        });
                    }
                }, 1.0f);
            }
        } else if (action instanceof ShootersChoiceAction) {
            // A Shooter's Choice only refreshes the trick counts and adds nothing to finishables.
            this.scoreDisplayController.updateTricksWonCountsForHand(hand);
        } else {
            logger.debug("{} - unexpected action type!!!!!", action);
            // String.valueOf turns a null action into "null" instead of throwing.
            finishables.add(this.playerMessageController.displayAlert(String.valueOf(action), player, 5.0f, 1.0f));
        }

        return finishables;
    }

    @Override
    public void setHandController(HandController<HeartsGame> handController) {
        super.setHandController(handController);

        // The base setter runs first so both references point at the same object; the cast throws
        // ClassCastException if any other HandController type is passed.
        this.heartsHandController = (HeartsHandController)handController;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setHeartsExchangeController(HeartsExchangeController exchangeController) {
        this.exchangeController = exchangeController;
    }
}
