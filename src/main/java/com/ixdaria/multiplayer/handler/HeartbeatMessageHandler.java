/*
 * Accepts heartbeat messages immediately and does nothing with them, so they are handled instead
 * of being logged as unregistered.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;

public class HeartbeatMessageHandler extends MessageHandler {

    public boolean handleMessagesInBackground() {
        return true;
    }

    public void handle(GameMessage message) {
        // Heartbeats need no handling.
    }
}
