/*
 * Turns the message's playerResults array into PlayerResultInfo objects, stores them in
 * multiplayer state and posts a notification carrying the same list.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.state.PlayerResultInfo;
import com.galroren.json.JsonArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameResultMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        JsonArray playerResults = message.getParameterJson().getJsonArray("playerResults");
        List<PlayerResultInfo> playerResultInfos = new ArrayList<>();
        // Keeps the array's order; an empty array still produces an empty list that is stored and
        // posted.
        for (int i = 0; i < playerResults.size(); i++) {
            playerResultInfos.add(PlayerResultInfo.fromJson(playerResults.getJsonObject(i)));
        }
        multiplayerState.setPlayerResults(playerResultInfos);

        // Observers read the list under the "PlayerResultsUpdatedKey" entry of this map.
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("PlayerResultsUpdatedKey", playerResultInfos);
        notificationCenter.postNotification("PlayerResultsUpdatedNotification", userInfo);
    }
}
