/*
 * Acknowledges a ready-to-start message only by writing a debug log entry, with no state change.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;

public class ReadyToStartMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        logger.debug("Ready to start");
    }
}
