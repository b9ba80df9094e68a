/*
 * Hands the player list decoded from the message to the multiplayer controller.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.state.PlayerInfo;

import java.util.List;

public class PlayersUpdatedMessageHandler extends MessageHandler {

    @Override public void handle(final GameMessage message) {
        final List<PlayerInfo> infos = messageUtils.getPlayerInfosFromMessage(message);

        // The controller gets the decoded list as is.
        multiplayerController.updatePlayerInfos(infos);
    }
}
