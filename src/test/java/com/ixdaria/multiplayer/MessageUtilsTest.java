/*
 * Checks that MessageUtils parses room, table and player lists from GameMessages whose parameter
 * holds JSON as a string. Each message carries the server's message name and a JsonObject with a
 * single string parameter. The cases cover plain fields, keys that are absent, nested options,
 * table players keyed by arbitrary names and start-game players keyed by seat.
 */
package com.ixdaria.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.state.RoomInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.galroren.json.JsonObject;

import java.util.List;

import org.junit.Test;

/**
 * Room, table and player lists arrive as JSON text inside a string parameter of the server's
 * message, as "rooms available", "table update" and "start game" send them.
 */
public class MessageUtilsTest {

    /**
     * North sets isHost and rating; East sets neither but sets isReadyToPlay, so the asserts can
     * check both present and absent keys.
     */
    private static final String North = "{\"clientUuid\":\"c-1\",\"userId\":11,\"name\":\"Ann\",\"position\":\"North\",\"isHost\":true,\"rating\":1510}";
    private static final String East = "{\"clientUuid\":\"c-2\",\"userId\":12,\"name\":\"Bob\",\"position\":\"East\",\"isReadyToPlay\":true}";

    @Test
    public void parsesRoomsTablesAndPlayerInfos() {
        MessageUtils messageUtils = new MessageUtils();

        // The rooms array is embedded as a string inside the parameter, not as a JSON array.
        GameMessage roomsAvailable = new GameMessage("rooms available", new JsonObject().put("rooms",
                "[{\"roomUniqueId\":\"r-1\",\"skillLevel\":2,\"name\":\"Expert\",\"players\":17,\"openTables\":3,\"full\":false},"
                + "{\"roomUniqueId\":\"r-2\",\"skillLevel\":0,\"name\":\"Beginner\",\"players\":200,\"openTables\":0,\"full\":true}]"), null);
        List<RoomInfo> rooms = messageUtils.getRoomsFromMessage(roomsAvailable);
        assertEquals(2, rooms.size());
        assertEquals("r-1", rooms.get(0).getUniqueId());
        assertEquals(2, rooms.get(0).getSkillLevel());
        assertEquals("Expert", rooms.get(0).getName());
        assertEquals(17, rooms.get(0).getPlayerCount());
        assertFalse(rooms.get(0).isFull());
        // The second room's "full": true is read, although its other fields go unchecked.
        assertTrue(rooms.get(1).isFull());

        // The players map uses the keys "a" and "b", which do not name seats.
        GameMessage tableUpdate = new GameMessage("table update", new JsonObject().put("table",
                "{\"tableUuid\":\"t-1\",\"roomUniqueId\":\"r-1\",\"displayId\":4,\"available\":true,\"activeGame\":false,"
                + "\"publicGame\":true,\"matchmaking\":false,\"options\":{\"losingScore\":100},"
                + "\"players\":{\"a\":" + North + ",\"b\":" + East + "}}"), null);
        TableInfo table = messageUtils.getTableInfoFromMessage(tableUpdate);
        assertEquals("t-1", table.getUuid());
        assertEquals(4, table.getDisplayId());
        assertTrue(table.isAvailable());
        assertFalse(table.isMatchmaking());
        // The option comes back as a Number, so intValue works whatever numeric type the parser
        // chose.
        assertEquals(100, ((Number)table.getOptions().get("losingScore")).intValue());
        // Ann is found through her own "position" field, since the map keys carry no seat.
        PlayerInfo host = table.getPlayerForPosition(PlayerPosition.North);
        assertEquals("Ann", host.getName());
        assertTrue(host.isHost());
        assertEquals(1510, host.getRating());

        GameMessage startGame = new GameMessage("start game", new JsonObject().put("playerInfos",
                "{\"North\":" + North + ",\"East\":" + East + "}"), null);
        // The asserts expect the list in the order written, North and then East.
        List<PlayerInfo> players = messageUtils.getPlayerInfosFromMessage(startGame);
        assertEquals(2, players.size());
        assertEquals(PlayerPosition.East, players.get(1).getPosition());
        assertEquals(12, players.get(1).getUserId());
        assertTrue(players.get(1).isReadyToPlay());
        assertFalse(players.get(1).isHost());
        // East's JSON has no rating, so the parsed value is 0, just as the missing isHost parses
        // as false.
        assertEquals(0, players.get(1).getRating());
    }
}
