/*
 * Shows the boot button for the player whose seat the message names, if that seat maps to a player
 * in the current game.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.cardgame.Player;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.GameMessage;

public class BootAvailableMessageHandler extends MessageHandler {

    @Override
    public boolean handleMessagesInBackground() {
        // Runs as soon as the message arrives, even with no current activity, instead of waiting
        // in the dispatcher's queue.
        return true;
    }

    @Override
    public void handle(GameMessage message) {
        PlayerPosition playerPosition = messageUtils.getPlayerPositionFromMessage(message);
        // Drops the message if it names no position or no game exists yet.
        if (playerPosition != null && multiplayerState.getGame() != null) {
            Player player = multiplayerState.getGame().playerWithPosition(playerPosition);
            if (player != null) {
                multiplayerActivityController.showBootButtonForPlayer(player);
            }
        }
    }
}
