/*
 * Shows a server alert, taking its title and text from the message through messageUtils.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;

public class AlertMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        String title = messageUtils.getUserReadableTitleFromMessage(message);
        String text = messageUtils.getUserReadableMessageFromMessage(message);
        // The last flag is true only while a pool join is pending, meaning the awaited pool
        // options are non-null.
        multiplayerUiDelegate.displayAlert(title, text, multiplayerState.getAwaitingJoinPoolOptions() != null);
    }
}
