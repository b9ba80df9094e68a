package com.ixdaria.hearts.cardgame.ui;

import static com.ixdaria.hearts.SinglePlayerTestSupport.awaitingMe;
import static com.ixdaria.hearts.SinglePlayerTestSupport.cardPlayingHelper;
import static com.ixdaria.hearts.SinglePlayerTestSupport.dealToMe;
import static com.ixdaria.hearts.SinglePlayerTestSupport.game;
import static com.ixdaria.hearts.SinglePlayerTestSupport.graphicsCard;
import static com.ixdaria.hearts.SinglePlayerTestSupport.handCards;
import static com.ixdaria.hearts.SinglePlayerTestSupport.me;
import static com.ixdaria.hearts.SinglePlayerTestSupport.myCards;
import static com.ixdaria.hearts.SinglePlayerTestSupport.pressSinglePlayer;
import static com.ixdaria.hearts.SinglePlayerTestSupport.setFastGame;
import static com.ixdaria.hearts.SinglePlayerTestSupport.store;
import static com.ixdaria.hearts.SinglePlayerTestSupport.tapWhenSelectable;
import static com.ixdaria.hearts.SinglePlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.ui.input.CardPlayType;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Trick play in the app: the cards the rules forbid are dimmed and can't be touched, and a tap
 * plays a card only when it is a legal play from the hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class HeartsCardPlayingHelperTest {

    private static final Card TwoOfClubs = new Card("2C");

    private ActivityController<HeartsMainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        DependencyInjector.reset();
    }

    @Test
    public void dimsTheCardsThatCannotBePlayedAndPlaysOnlyALegalTap() throws Exception {
        controller = HeartsAppTestSupport.startMainActivity();
        setFastGame();
        store().setBoolean(HeartsGameKeys.ASPassCardsKey, false);
        pressSinglePlayer(controller.get());
        // The human holds the two of clubs, so leads it to the first trick: no other card is legal.
        dealToMe("2C 5C 9C KC 3D 8D QD 4S 7S JS 2H 6H AH");
        waitFor(controller.get(), "the human's lead, the other cards dimmed", () -> {
            if (!awaitingMe() || !graphicsCard(TwoOfClubs).isIntersectable()) {
                return false;
            }
            for (GraphicsCard card : handCards()) {
                if (!card.getCard().equals(TwoOfClubs) && card.getColorR() > 0.5f) {
                    return false;
                }
            }
            return true;
        }, 60000);
        assertEquals(Collections.singletonList(TwoOfClubs), me().getPlayableCards());
        assertEquals(1.0f, graphicsCard(TwoOfClubs).getColorR(), 0.001f);

        // A tap on a card that cannot be played plays nothing.
        tapWhenSelectable(controller.get(), new Card("KC"), 2000);
        tapWhenSelectable(controller.get(), new Card("AH"), 2000);
        HeartsAppTestSupport.run(500);
        // In trick play a card only leaves the hand: a move back to the hand plays nothing.
        assertFalse(cardPlayingHelper().handlePlayOfCard(game(), TwoOfClubs, CardPlayType.ToHand));
        assertTrue(awaitingMe());
        assertEquals(13, myCards().size());

        // The legal card is played at the tap, and the hand takes no more taps until the next turn.
        tapWhenSelectable(controller.get(), TwoOfClubs, 2000);
        assertFalse(awaitingMe());
        assertFalse(myCards().contains(TwoOfClubs));
        assertEquals(12, myCards().size());

        // The dimmed cards get their colour back.
        waitFor(controller.get(), "the hand at full colour", () -> {
            for (GraphicsCard card : handCards()) {
                if (card.getColorR() < 1.0f) {
                    return false;
                }
            }
            return true;
        }, 10000);
    }
}
