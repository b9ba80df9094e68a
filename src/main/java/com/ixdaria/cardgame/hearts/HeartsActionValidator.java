/*
 * Validates the hearts-specific actions and passes every other action to the base validator. An
 * exchange must name the player who sends it, arrive while that player is awaiting play with an
 * exchange as the first available action, and name three distinct cards from the player's hand.
 * Failed exchanges are logged with the player's cards and available actions. A shooter's choice
 * only needs the player to be awaiting play with a shooter's choice first.
 */
package com.ixdaria.cardgame.hearts;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameActionValidator;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.action.HeartsExchangeAction;
import com.ixdaria.cardgame.hearts.action.ShootersChoiceAction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartsActionValidator extends CardGameActionValidator<HeartsGame> {

    private static final Logger logger = LoggerFactory.getLogger("HeartsActionValidator");

    @Override
    protected boolean actionIsValid(HeartsGame game, Player player, Action action) {
        if (action instanceof HeartsExchangeAction) {
            HeartsExchangeAction exchangeAction = (HeartsExchangeAction) action;
            HeartsHand hand = game.getCurrentHand();
            List<Card> playerCards = hand.getHandForPlayer(player).getCards();

            // All three exchanged cards must be distinct and held by the player.
            Set<Card> intersectCards = new HashSet<Card>(Arrays.asList(exchangeAction.getC1(), exchangeAction.getC2(), exchangeAction.getC3()));
            // Cards not in the hand drop out here, and a card named twice was already merged by
            // the set. For example, passing the same card twice leaves at most two entries, so the
            // size check fails.
            intersectCards.retainAll(playerCards);

            // The size check comes before get(0), so an empty action list fails without an index
            // error.
            boolean valid = isAwaitingPlay(player) && getAvailableActions(player).size() > 0 && getAvailableActions(player).get(0) instanceof HeartsExchangeAction && player.equals(exchangeAction.getPlayer()) && intersectCards.size() == 3;

            if (!valid) {
                logger.error("Attempt to play illegal exchange action: {}\nPlayer: {}\nAction Player: {}\nPlayer Cards: {}\nAvailable Actions: {}\nAwaiting: {}", action, player, exchangeAction.getPlayer(), playerCards, getAvailableActions(player), isAwaitingPlay(player));
            }

            return valid;
        } else if (action instanceof ShootersChoiceAction) {
            // Nothing about the action's own player or content is checked here.
            return isAwaitingPlay(player) && getAvailableActions(player).size() > 0 && getAvailableActions(player).get(0) instanceof ShootersChoiceAction;
        } else {
            return super.actionIsValid(game, player, action);
        }
    }
}
