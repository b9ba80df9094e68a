/*
 * Handles being removed from a running game. It shows an alert and then either leaves the current
 * table or, with no table and no room server connection, disconnects from multiplayer. Nothing
 * happens when no game exists.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;

public class PlayerBootedFromGameMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        if (multiplayerState.getGame() != null) {
            String alertMessage = messageUtils.getUserReadableMessageFromMessage(message);
            if (alertMessage == null) {
                // Falls back to a fixed text when the message has no readable message.
                alertMessage = "You have been booted from the game.";
            }
            multiplayerUiDelegate.displayAlert("Booted from Game", alertMessage,true);

            // Leave the table if there is one, otherwise disconnect when the room server is gone.
            if (multiplayerState.getCurrentTable() != null) {
                multiplayerController.leaveTable(true);
            } else if (!roomServerConnection.isConnected()) {
                multiplayerController.disconnectMultiplayer();
            }
        }
    }
}
