/*
 * Chooses the banner text shown when a Hearts hand autoplays: the human claiming the remaining
 * tricks, another named player claiming them, or no point cards being left.
 */
package com.ixdaria.hearts.cardgame.ui;

import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.ui.viewcontrollers.AutoplayMessageViewController;

import org.apache.commons.lang3.StringUtils;

public class HeartsAutoplayMessageViewController extends AutoplayMessageViewController {
    @Override
    protected String getAutoplayText(CardGameHand baseHand) {
        HeartsHand hand = (HeartsHand)baseHand;
        String text;
        // A null hand, or a hand without an autoplay player, falls through to the no-point-cards
        // message.
        if (hand != null && hand.getAutoplayPlayer() != null) {
            if (hand.getAutoplayPlayer() instanceof HeartsUIHumanPlayer) {
                text = "Autoplay: You Claim Remaining Tricks";
            }
            else {
                // StringUtils.abbreviate caps the name at 20 characters, including the trailing
                // "...", so the banner stays short.
                text = String.format("Autoplay: %s Claims Remaining Tricks", StringUtils.abbreviate(hand.getAutoplayPlayer().getName(), 20));
            }
        }
        else {
            text = "Autoplay: No Point Cards Remaining";
        }
        return text;
    }
}
