/*
 * On a start-game message, passes the parsed player list to the controller and empties the stored
 * remote game actions and decks.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.state.PlayerInfo;

import java.util.HashMap;
import java.util.List;

public class StartGameMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        List<PlayerInfo> players = messageUtils.getPlayerInfosFromMessage(message);

        multiplayerController.updatePlayerInfos(players);

        // Indexes players by seat position; when two players share a position, the later one in
        // the list replaces the earlier.
        HashMap<PlayerPosition, PlayerInfo> playerInfos = new HashMap<>(players.size());
        for (PlayerInfo info : players) {
            playerInfos.put(info.getPosition(), info);
        }

        // Both collections are emptied in place through their getters rather than replaced.
        multiplayerState.getRemoteGameActions().clear();
        multiplayerState.getRemoteGameDecks().clear();
    }

    @Override
    public boolean handleMessagesInBackground() {
        return true;
    }
}
