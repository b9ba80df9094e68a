/*
 * Describes one room table as the server sends it. fromJson walks the keyed players object, turns
 * each entry into a PlayerInfo, then copies the table's options, ids and status flags.
 * getPlayerForPosition and getSelfPlayer scan that player list, so fromJson or setPlayers must
 * have run first. The table uuid supplies the hash code and the log and display text.
 */
package com.ixdaria.multiplayer.state;

import com.ixdaria.games.state.PlayerPosition;
import com.galroren.json.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TableInfo {


    private String uuid;
    private String roomUniqueId;
    private int displayId;
    /**
     * fromJson never reads this flag, so a parsed table reports false until setVisible is called.
     */
    private boolean visible;
    private boolean available;
    private boolean publicGame;
    private boolean activeGame;
    private boolean matchmaking;
    private Map<String, Object> options;
    private List<PlayerInfo> players;


    public static TableInfo fromJson(JsonObject json) {

        JsonObject playerObject = json.getJsonObject("players");

        ArrayList<PlayerInfo> players = new ArrayList<>();

        // Only the keys of the players object are used here; each key's value is fetched again as
        // a JsonObject, and the list order is whatever order the key set iterates in.
        Iterator i = playerObject.toStringMap().keySet().iterator();
        while (i.hasNext()) {

            String key = (String)i.next();

            JsonObject playerJson = playerObject.getJsonObject(key);

            PlayerInfo player = PlayerInfo.fromJson(playerJson);

            players.add(player);
        }

        TableInfo tableInfo = new TableInfo();
        // Options are kept as a plain map converted from the JSON object, the same shape
        // MatchmakingPoolInfo stores.
        tableInfo.setOptions(json.getJsonObject("options").toMap());
        tableInfo.setUuid(json.getString("tableUuid"));
        tableInfo.setRoomUniqueId(json.getString("roomUniqueId"));
        tableInfo.setDisplayId(json.getInt("displayId"));
        tableInfo.setAvailable(json.getBoolean("available"));
        tableInfo.setActiveGame(json.getBoolean("activeGame"));
        tableInfo.setPublicGame(json.getBoolean("publicGame"));
        tableInfo.setMatchmaking(json.getBoolean("matchmaking"));
        tableInfo.setPlayers(players);

        return tableInfo;
    }

    /**
     * Returns the first player whose position equals the given one, or null when no seat matches;
     * it is a linear scan, so a table of n players costs at most n comparisons.
     */
    public PlayerInfo getPlayerForPosition(PlayerPosition position) {

        for (PlayerInfo player : players) {
            if (player.getPosition().equals(position)) {
                return player;
            }
        }

        return null;
    }

    /**
     * Returns the first player for whom isSelf holds, or null when this device is not seated at
     * the table.
     */
    public PlayerInfo getSelfPlayer() {

        for (PlayerInfo player : players) {
            if (player.isSelf()) {
                return player;
            }
        }

        return null;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public void setOptions(Map<String, Object> options) {
        this.options = options;
    }

    public List<PlayerInfo> getPlayers() {
        return players;
    }

    public void setPlayers(List<PlayerInfo> players) {
        this.players = players;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getRoomUniqueId() {
        return roomUniqueId;
    }

    public void setRoomUniqueId(String roomUniqueId) {
        this.roomUniqueId = roomUniqueId;
    }

    public int getDisplayId() {
        return displayId;
    }

    public void setDisplayId(int displayId) {
        this.displayId = displayId;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isPublicGame() {
        return publicGame;
    }

    public void setPublicGame(boolean publicGame) {
        this.publicGame = publicGame;
    }

    public boolean isActiveGame() {
        return activeGame;
    }

    public void setActiveGame(boolean activeGame) {
        this.activeGame = activeGame;
    }

    public boolean isMatchmaking() {
        return matchmaking;
    }

    public void setMatchmaking(boolean matchmaking) {
        this.matchmaking = matchmaking;
    }

    /**
     * Shows only the first 8 characters of the uuid, so uuid must be non-null and at least 8
     * characters long.
     */
    public String toLogString() {
        return "Table" + "(" + uuid.substring(0, 8) + ")";
    }

    @Override
    public String toString() {
        return "RoomTable" + "(" + uuid + ")";
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
