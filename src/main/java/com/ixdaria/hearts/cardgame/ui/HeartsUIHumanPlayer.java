/*
 * Holds the choices offered to the human Hearts player and can pick a card on that player's
 * behalf. makePlayInGame splits the possible actions into playable cards and other actions, marks
 * the rest of the hand unplayable and remembers the game. getHighestPlayableCard and makeAutoplay
 * then work from those lists, so they rely on makePlayInGame having run first.
 */
package com.ixdaria.hearts.cardgame.ui;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.cardgame.hearts.HeartsUtils;
import com.ixdaria.cardgame.hearts.ai.HeartsAIEngine;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartsUIHumanPlayer extends CardGameUIHumanPlayer<HeartsGame> {
    private static final Logger logger = LoggerFactory.getLogger("HeartsUIHumanPlayer");

    @Override
    public void makePlayInGame(CardGame<?, ?> game, List<Action> possibleActions) {
        // All three lists are cleared so nothing from the previous turn carries over.
        availableActions.clear();
        playableCards.clear();
        unplayableCards.clear();

        for (Action action : possibleActions) {
            if (action instanceof PlayCardAction) {
                playableCards.add(((PlayCardAction)action).getCard());
            }
            else {
                availableActions.add(action);
            }
        }

        // A card in hand that no PlayCardAction offered goes to unplayableCards; the contains
        // check relies on Card equality.
        for (Card card : game.getCurrentHand().getHandForPlayer(this).getCards()) {
            if (!playableCards.contains(card))
                unplayableCards.add(card);
        }

        this.currentGame = (HeartsGame)game;
     }

    @Override
    public Card getHighestPlayableCard() {
        // Throws if playableCards is empty. Otherwise each card is tested against the current best
        // with HeartsUtils.cardBeatsCard, and the earlier card is kept when the new one does not
        // beat it.
        Card highestCard = playableCards.get(0);
        for (int i=1; i <playableCards.size(); i++) {
            if (HeartsUtils.cardBeatsCard(playableCards.get(i), highestCard)) {
                highestCard = playableCards.get(i);
            }
        }

        return highestCard;
    }

    @Override
    public void makeAutoplay() {
        if (this.currentGame == null || this.currentGame.getCurrentHand().getCurrentStage() != HeartsHandGameplayStage.PlayCardsStage ||
            playableCards.isEmpty()) {
            logger.error("Error: cannot make autoplay game={} stage={} playableCards={}", this.currentGame, this.currentGame.getCurrentHand().getCurrentStage(), this.playableCards);
        }

        // A new Hard-level engine acting as this player chooses among the playable cards only; the
        // other available actions are left out of tempActions.
        HeartsAIEngine heartsAIEngine = new HeartsAIEngine();
        heartsAIEngine.setPlayer(this);
        heartsAIEngine.setAiLevel(AiLevel.Hard);
        List<Action> tempActions = new ArrayList<Action>();
        for (Card playableCard : playableCards)
            tempActions.add(new PlayCardAction(playableCard));
        Action playCardAction = heartsAIEngine.chooseBestActionInGame(this.currentGame, tempActions);

        // The chosen action is applied directly to the remembered game.
        this.currentGame.playAction(playCardAction);
    }
}
