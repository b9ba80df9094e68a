/*
 * Replaces the stored room list with the rooms parsed from the message and broadcasts the same
 * list under MultiplayerRoomsUpdatedArrayKey.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.state.RoomInfo;

import java.util.HashMap;
import java.util.List;

public class RoomsAvailableMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        final List<RoomInfo> rooms = messageUtils.getRoomsFromMessage(message);

        multiplayerState.setCurrentRooms(rooms);

        // An anonymous HashMap subclass with an instance initializer builds the user-info map
        // inline; rooms is final so the initializer can capture it.
        notificationCenter.postNotification("MultiplayerRoomsUpdatedNotification", null, new HashMap<String, Object>() {
            {
                put("MultiplayerRoomsUpdatedArrayKey", rooms);
            }
        });
    }
}
