/*
 * Tells the controller which pool was joined, passing the pool options decoded from the message.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;

import java.util.Map;

public class PoolJoinedMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        Map<String, Object> poolOptions = messageUtils.getPoolOptionsFromMessage(message);
        multiplayerController.didJoinPool(poolOptions);
    }
}
