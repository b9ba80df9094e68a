/*
 * Reacts to a room-closed message only when it names the room the player is currently in, and in
 * that case always ends by clearing the current room.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.state.RoomInfo;
import com.ixdaria.multiplayer.state.TableInfo;

public class RoomClosedMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        String roomUniqueId = messageUtils.getRoomUniqueIdFromMessage(message);

        RoomInfo currentRoom = multiplayerState.getCurrentRoom();
        if ((currentRoom != null) && (roomUniqueId.equals(currentRoom.getUniqueId()))) {
            // With no game running, the player is alerted, taken off any current table through
            // didLeaveTable and sent to the main menu; during a game only the current table is
            // reset to null, with no alert.
            if (multiplayerState.getGame() == null) {
                String title = "Game Room Closed";
                String userMessage = String.format("The game room \"%s\" has been closed for maintenance. Please, select a different game room.", currentRoom.getName());
                multiplayerUiDelegate.displayAlert(title, userMessage, true);

                TableInfo table = multiplayerState.getCurrentTable();
                if (table != null) {
                    multiplayerController.didLeaveTable(table.getUuid(), true);
                }

                multiplayerUiDelegate.navigateMultiplayerToMainMenu();
            } else {
                multiplayerController.updateCurrentTable(null);
            }
            multiplayerState.setCurrentRoom(null);
        }
    }
}
