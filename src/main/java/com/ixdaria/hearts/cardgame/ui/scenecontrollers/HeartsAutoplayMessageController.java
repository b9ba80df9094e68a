/*
 * Chooses the autoplay banner text for a Hearts hand: who claims the remaining tricks, or a note
 * that no point cards remain when the hand has no autoplay player.
 */
package com.ixdaria.hearts.cardgame.ui.scenecontrollers;

import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.ui.scenecontrollers.AutoplayMessageController;
import com.ixdaria.hearts.cardgame.ui.HeartsUIHumanPlayer;

import org.apache.commons.lang3.StringUtils;

public class HeartsAutoplayMessageController extends AutoplayMessageController<HeartsGame, HeartsHand> {

    @Override
    protected String getAutoplayText(HeartsHand currentHand) {
        if (currentHand.getAutoplayPlayer() != null) {
            if (currentHand.getAutoplayPlayer() instanceof HeartsUIHumanPlayer) {
                return "Autoplay: You Claim Remaining Tricks";
            } else {
                // Other players' names are cut to at most 20 characters, ellipsis included, so the
                // banner stays short.
                return String.format("Autoplay: %s Claims Remaining Tricks",
                        StringUtils.abbreviate(currentHand.getAutoplayPlayer().getName(), 20));
            }
        } else {
            return "Autoplay: No Point Cards Remaining";
        }
    }
}
