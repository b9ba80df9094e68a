/*
 * Plays the passing step of one single-player hand through the real main activity in landscape,
 * with a dealt hand that is known in advance. The test taps three cards into the slots, tries a
 * fourth, and takes one back. It then checks whether Pass is shown and whether the controller is
 * ready to pass, passes, and looks at where the three cards went.
 */
package com.ixdaria.hearts.cardgame.ui.scenecontrollers;

import static com.ixdaria.hearts.SinglePlayerTestSupport.awaitingMe;
import static com.ixdaria.hearts.SinglePlayerTestSupport.button;
import static com.ixdaria.hearts.SinglePlayerTestSupport.cards;
import static com.ixdaria.hearts.SinglePlayerTestSupport.dealToMe;
import static com.ixdaria.hearts.SinglePlayerTestSupport.graphicsCard;
import static com.ixdaria.hearts.SinglePlayerTestSupport.hand;
import static com.ixdaria.hearts.SinglePlayerTestSupport.handCards;
import static com.ixdaria.hearts.SinglePlayerTestSupport.me;
import static com.ixdaria.hearts.SinglePlayerTestSupport.myCards;
import static com.ixdaria.hearts.SinglePlayerTestSupport.pass;
import static com.ixdaria.hearts.SinglePlayerTestSupport.pressSinglePlayer;
import static com.ixdaria.hearts.SinglePlayerTestSupport.setFastGame;
import static com.ixdaria.hearts.SinglePlayerTestSupport.tapWhenSelectable;
import static com.ixdaria.hearts.SinglePlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsExchangeDirection;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Passing in the app: three cards tapped into the slots, no more; a card tapped in its slot goes
 * back to the hand; Pass passes the three in the slots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class HeartsExchangeControllerTest {

    /**
     * Left null if startMainActivity fails, which is why tearDown checks it.
     */
    private ActivityController<HeartsMainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        DependencyInjector.reset();
    }

    private boolean inHand(Card card) {
        // Compares against the hand's graphics cards, so a card in a pass slot counts as out of
        // the hand.
        return handCards().contains(graphicsCard(card));
    }

    @Test
    public void passesTheThreeCardsInTheSlots() throws Exception {
        controller = HeartsAppTestSupport.startMainActivity();
        setFastGame();
        pressSinglePlayer(controller.get());
        // Sets the 13 cards dealt to this player. The first three picks are the cards passed, and
        // the fourth is the extra.
        dealToMe("3C 9C KC 3D 8D QD AD 4S 7S QS 2H 6H AH");
        HeartsExchangeController exchangeController = DependencyInjector.getObjectWithClass(HeartsExchangeController.class);
        List<Card> picks = cards("QS AH AD KC");

        // Waits up to a minute until it is this player's turn and the hand is in the stage of
        // waiting for the exchange.
        waitFor(controller.get(), "passing", () -> awaitingMe() && hand().getCurrentStage() == HeartsHandGameplayStage.ExchangeCardsWaitStage, 60000);
        // This deal passes to the left.
        assertEquals(HeartsExchangeDirection.Left, hand().getDirection());
        for (Card card : picks.subList(0, 3)) {
            // Pass must be absent until three cards are in the slots.
            assertNull("Pass before three cards", button(controller.get(), "Pass"));
            tapWhenSelectable(controller.get(), card, 5000);
            waitFor(controller.get(), card + " in a slot", () -> !inHand(card), 5000);
        }
        waitFor(controller.get(), "Pass", exchangeController::readyToPass, 5000);

        // A fourth card stays in the hand.
        tapWhenSelectable(controller.get(), picks.get(3), 5000);
        // Allows a second for any move, and the card must still be in the hand.
        HeartsAppTestSupport.run(1000);
        assertTrue(inHand(picks.get(3)));

        // A card tapped in its slot goes back to the hand, and Pass waits for a third card again.
        tapWhenSelectable(controller.get(), picks.get(1), 5000);
        waitFor(controller.get(), picks.get(1) + " back in the hand", () -> inHand(picks.get(1)), 5000);
        // With only two cards left in the slots, the controller is no longer ready, and Pass is
        // hidden again.
        assertFalse(exchangeController.readyToPass());
        assertNull(button(controller.get(), "Pass"));
        // The fourth card now fills the freed slot.
        tapWhenSelectable(controller.get(), picks.get(3), 5000);
        waitFor(controller.get(), "Pass", exchangeController::readyToPass, 5000);

        pass(controller.get());
        List<Card> passed = cards("QS AD KC");
        // Compares stage numbers, so any stage after the exchange wait counts.
        waitFor(controller.get(), "the exchange", () -> hand().getCurrentStage().intValue() > HeartsHandGameplayStage.ExchangeCardsWaitStage.intValue(), 60000);
        // The three went to the player the hand passes to.
        Player receiver = hand().exchangePlayerForPlayer(me());
        assertTrue(hand().getHandForPlayer(receiver).getCards().containsAll(passed));
        // The hand holds 13 cards again after receiving three. AH, which was tapped and then taken
        // back, stayed in it.
        assertEquals(13, myCards().size());
        assertTrue(myCards().contains(new Card("AH")));
        for (Card card : passed) {
            assertFalse(myCards().contains(card));
        }
    }
}
