/*
 * Extracts the table UUID, error type and user-readable message from a table-join failure and
 * hands all three to the controller's didFailToJoinTable, with no state change here.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;

public class TableJoinFailedMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        String userMessage = messageUtils.getUserReadableMessageFromMessage(message);
        String tableUuid = messageUtils.getTableUuidFromMessage(message);
        String errorType = messageUtils.getErrorTypeFromMessage(message);

        multiplayerController.didFailToJoinTable(tableUuid, errorType, userMessage);
    }
}
