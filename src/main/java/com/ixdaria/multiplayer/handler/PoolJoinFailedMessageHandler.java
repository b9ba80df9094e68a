/*
 * Reports a failed pool join to the controller with the pool options, error type and readable
 * reason taken from the message.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;

import java.util.Map;

public class PoolJoinFailedMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        Map<String, Object> poolOptions = messageUtils.getPoolOptionsFromMessage(message);
        String failReason = messageUtils.getUserReadableMessageFromMessage(message);
        String errorField = messageUtils.getErrorTypeFromMessage(message);
        // Argument order is options, then error type, then readable reason.
        multiplayerController.didFailToJoinPool(poolOptions, errorField, failReason);
    }
}
