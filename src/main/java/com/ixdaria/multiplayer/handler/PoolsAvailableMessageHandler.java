/*
 * Replaces the stored matchmaking pools with those in the message and posts a notification
 * carrying them.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.state.MatchmakingPoolInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoolsAvailableMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        List<MatchmakingPoolInfo> pools = messageUtils.getPoolInfosFromMessage(message);
        multiplayerState.setCurrentPools(pools);

        Map<String, Object> userInfo = new HashMap<>();
        // Reads the pools back from state rather than using the local list, so observers get
        // whatever the state now holds.
        userInfo.put("MultiplayerPoolsUpdatedArrayKey", multiplayerState.getCurrentPools());
        notificationCenter.postNotification("MultiplayerPoolsUpdatedNotification", userInfo);
    }
}
