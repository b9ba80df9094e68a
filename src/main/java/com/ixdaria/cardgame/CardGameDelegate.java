/*
 * Callback that lets outside code take over deck preparation when a CardGame starts a new hand.
 */
package com.ixdaria.cardgame;

public interface CardGameDelegate {
    void prepareDeckForNewHandInGame(CardGame<?,?> game);
}
