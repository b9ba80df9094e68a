/*
 * Handles a start-game failure only when it concerns the player: the message's game UUID matches
 * the stored game UUID, its table UUID matches the current table, or pool options are set. In that
 * case any readable reason is shown as an alert and the controller is told the start failed.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;
import com.galroren.util.StringUtil;

public class StartGameFailedMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        String gameUuid = messageUtils.getGameUuidFromMessage(message);
        String tableUuid = messageUtils.getTableUuidFromMessage(message);

        if (((multiplayerState.getGameUuid() != null) && (gameUuid != null) && gameUuid.equals(multiplayerState.getGameUuid())) ||
                ((multiplayerState.getCurrentTable() != null) && (tableUuid != null) && multiplayerState.getCurrentTable().getUuid().equals(tableUuid)) ||
                (multiplayerState.getCurrentPoolOptions() != null)) {

            String userMessage = messageUtils.getUserReadableMessageFromMessage(message);
            // An empty or missing reason skips the alert, but didFailToStartGame still runs.
            if (StringUtil.hasText(userMessage)) {
                multiplayerUiDelegate.displayAlert("Could Not Start Game", userMessage, true);
            }

            multiplayerController.didFailToStartGame();
        }
    }
}
