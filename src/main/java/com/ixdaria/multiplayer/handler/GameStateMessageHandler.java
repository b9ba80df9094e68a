/*
 * Builds the local game from a serialized game state sent by the server, unless a game already
 * exists.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.multiplayer.GameMessage;

import java.nio.charset.Charset;

public class GameStateMessageHandler extends MessageHandler {

    public boolean handleMessagesInBackground() {
        // Runs immediately, so the game can be created before any activity is current.
        return true;
    }

    @Override
    public void handle(GameMessage message) {
        if (multiplayerState.getGame() != null) {
            logger.warn("Received game state when game already exists");
            return;
        }

        // The payload bytes are decoded as UTF-8 text before the delegate's serializer parses
        // them.
        String serialized = new String(message.getPayload(), Charset.forName("UTF-8"));
        CardGame game = (CardGame)multiplayerDelegate.createGameSerializer().deserialize(serialized);
        // The controller gets the game before the delegate and notification center are attached,
        // and startNewGame runs last, on a fully wired game.
        multiplayerController.setGame(game);
        game.setCardGameDelegate(multiplayerDelegate);
        game.setNotificationCenter(notificationCenter);
        multiplayerDelegate.startNewGame(game);
    }
}
