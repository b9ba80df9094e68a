/*
 * Marks the player at the given seat as AI, renames them, and posts a players-updated
 * notification.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.cardgame.Player;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.GameMessage;

public class PlayerSwitchedToAiMessageHandler extends MessageHandler {

    public PlayerSwitchedToAiMessageHandler() {}

    @Override
    public void handle(GameMessage message) {
        PlayerPosition position = messageUtils.getPlayerPositionFromMessage(message);
        String newName = message.getParameterJson().getString("name");
        // The player is found by seat position in the current game.
        Player player = multiplayerState.getGame().playerWithPosition(position);
        player.setAi(true);
        player.setName(newName);
        // The notification carries no user info; the changed player is reachable only through the
        // game itself.
        notificationCenter.postNotification("MultiplayerGamePlayersUpdatedNotification", null);
    }
}
