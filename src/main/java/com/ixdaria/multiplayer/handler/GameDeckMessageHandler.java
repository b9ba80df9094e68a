/*
 * Saves the received deck message in shared state, then asks the delegate to start a new hand from
 * it.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;

public class GameDeckMessageHandler extends MessageHandler {

    public GameDeckMessageHandler() {}

    @Override
    public void handle(GameMessage message) {
        multiplayerState.getRemoteGameDecks().add(message);
        // The deck is added before this call, so the delegate can find it in the remote decks
        // list.
        multiplayerDelegate.startNewHandWithRemoteDeck();
    }
}
