/*
 * Picks the card shown beside each player on the game-end screen, from a fixed victory or defeat
 * list, and plays the end sound only on victory.
 */
package com.ixdaria.hearts.cardgame.ui.scenecontrollers;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.ui.scenecontrollers.GameEndSceneController;

import java.util.Arrays;
import java.util.List;

public class HeartsGameEndSceneController extends GameEndSceneController<HeartsGame> {
	/**
	 * Eight cards, Jack and Ace of Hearts each appearing twice.
	 */
	private List<Card> victoryCards = Arrays.asList(new Card(Suit.Hearts, Rank.Jack), new Card(Suit.Hearts, Rank.Jack), new Card(Suit.Hearts, Rank.Ace),
			new Card(Suit.Hearts, Rank.King), new Card(Suit.Hearts, Rank.Queen), new Card(Suit.Hearts, Rank.Ten),
			new Card(Suit.Hearts, Rank.Ace), new Card(Suit.Spades, Rank.Queen));
	/**
	 * Nine cards: the Six through Ace of Hearts.
	 */
	private List<Card> defeatCards = Arrays.asList(new Card(Suit.Hearts, Rank.Six), new Card(Suit.Hearts, Rank.Seven), new Card(Suit.Hearts, Rank.Eight),
			new Card(Suit.Hearts, Rank.Nine), new Card(Suit.Hearts, Rank.Ten), new Card(Suit.Hearts, Rank.Jack),
			new Card(Suit.Hearts, Rank.Queen), new Card(Suit.Hearts, Rank.King), new Card(Suit.Hearts, Rank.Ace));
	
	@Override
	public Card getDisplayCard(boolean victory, int playerIndexInScoreSet, String playerName) {
		List<Card> cards = victory ? this.victoryCards : this.defeatCards;
		// The index wraps around the list: index 9 gives victory entry 9 % 8 = 1, the Jack of
		// Hearts, and defeat entry 9 % 9 = 0, the Six of Hearts.
		return cards.get(playerIndexInScoreSet % cards.size());
	}

	@Override
	protected boolean playSound(boolean victory) {
		// A defeat never plays the sound; a victory defers to the base class.
		if (!victory) {
			return false;
		}

		return super.playSound(victory);
	}
}
