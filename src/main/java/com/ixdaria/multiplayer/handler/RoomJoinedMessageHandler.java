/*
 * Records the room parsed from a room-joined message as current and clears the pending join id,
 * then posts MultiplayerRoomJoinedNotification so observers read the already updated state.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.state.RoomInfo;

public class RoomJoinedMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        RoomInfo room = messageUtils.getRoomFromMessage(message);

        multiplayerState.setAwaitingJoinRoomUniqueId(null);
        multiplayerState.setCurrentRoom(room);

        notificationCenter.postNotification("MultiplayerRoomJoinedNotification", null, null);
    }
}
