/*
 * Parses the joined table from the message and passes it to the controller's didJoinTable; no
 * state is touched here.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.state.TableInfo;

public class TableJoinedMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        TableInfo table = messageUtils.getTableInfoFromMessage(message);

        multiplayerController.didJoinTable(table);
    }
}
