/*
 * Reacts to a boot from a table: it alerts and leaves only when the boot names the table the user
 * is seated at and no game is live.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.state.TableInfo;

public class PlayerBootedMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        TableInfo tableInfo = messageUtils.getTableInfoFromMessage(message);
        TableInfo currentTable = multiplayerState.getCurrentTable();

        // Only act on the boot when no game is running on a live game server connection.
        boolean gameInProgress = ((multiplayerState.getGame() != null) && (!multiplayerState.getGame().isGameOver())
                && gameServerConnection.isConnected() && !gameServerConnection.isReconnecting());

        // Example: same table uuid and the game is over, so gameInProgress is false and the user
        // leaves. With the game unfinished on a connected, non-reconnecting game server, the boot
        // is ignored.
        if ((currentTable != null) && (tableInfo != null) && (currentTable.getUuid().equals(tableInfo.getUuid()) && gameInProgress == false)) {

            String alertMessage = messageUtils.getUserReadableMessageFromMessage(message);
            if (alertMessage == null) {
                alertMessage = "You have been booted from the game.";
            }

            multiplayerUiDelegate.displayAlert("Booted from Game", alertMessage, true);
            multiplayerController.leaveTable(true);
        }
    }
}
