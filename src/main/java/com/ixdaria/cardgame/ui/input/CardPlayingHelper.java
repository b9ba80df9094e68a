/*
 * Touch handlers call this to test whether the local player may act and to attempt card plays.
 */
package com.ixdaria.cardgame.ui.input;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;

public interface CardPlayingHelper<CardGameType extends CardGame<?,?>> {

	boolean handlePlayOfCard(CardGameType game, Card card, CardPlayType cardPlayType);
	boolean awaitingActionFromLocalPlayer(CardGameType game);
}
