/*
 * Represents one player known to the multiplayer server. fromJson builds it from a JSON object,
 * and callers then read or change it through plain accessors. fromJson sets the client id, user id
 * and name directly, and fills the position, flags, rating and server instance ids only when they
 * are present, leaving defaults otherwise. isSelf ties the record to this device by comparing the
 * player's client id with the app's own id.
 */
package com.ixdaria.multiplayer.state;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.games.state.PlayerPosition;
import com.galroren.json.JsonObject;

public class PlayerInfo {


    private String clientUuid;
    private String gameServerInstanceUuid;
    private String roomServerInstanceUuid;
    private String name;
    private int userId;
    private int rating;
    private boolean host;
    private boolean readyToPlay;
    private boolean readyToAutoplay;
    private PlayerPosition position;


    public static PlayerInfo fromJson(JsonObject json) {

        PlayerInfo player = new PlayerInfo();

        player.setClientUuid(json.getString("clientUuid"));
        player.setUserId(json.getInt("userId"));
        player.setName(json.getString("name"));

        // Position is optional; without the key it stays null, so callers reading getPosition must
        // allow for that.
        if (json.has("position")) {
            player.setPosition(PlayerPosition.valueOf(json.getString("position")));
        }

        // Absent flags default to false and an absent rating to 0, so a sparse server payload
        // still yields a usable player.
        player.setHost(json.optBoolean("isHost", false));
        player.setReadyToPlay(json.optBoolean("isReadyToPlay", false));
        player.setReadyToAutoplay(json.optBoolean("isReadyToAutoplay", false));
        player.setRating(json.optInt("rating", 0));

        // The instance ids are set only when sent; otherwise they remain null rather than holding
        // some placeholder value.
        if (json.has("gameServerInstanceUuid")) {
            player.setGameServerInstanceUuid(json.getString("gameServerInstanceUuid"));
        }

        if (json.has("roomServerInstanceUuid")) {
            player.setRoomServerInstanceUuid(json.getString("roomServerInstanceUuid"));
        }

        return player;
    }

    public String getClientUuid() {
        return clientUuid;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public String getGameServerInstanceUuid() {
        return gameServerInstanceUuid;
    }

    public void setGameServerInstanceUuid(String gameServerInstanceUuid) {
        this.gameServerInstanceUuid = gameServerInstanceUuid;
    }

    public String getRoomServerInstanceUuid() {
        return roomServerInstanceUuid;
    }

    public void setRoomServerInstanceUuid(String roomServerInstanceUuid) {
        this.roomServerInstanceUuid = roomServerInstanceUuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public PlayerPosition getPosition() {
        return position;
    }

    public void setPosition(PlayerPosition position) {
        this.position = position;
    }

    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public boolean isReadyToPlay() {
        return readyToPlay;
    }

    public void setReadyToPlay(boolean readyToPlay) {
        this.readyToPlay = readyToPlay;
    }

    public boolean isReadyToAutoplay() {
        return readyToAutoplay;
    }

    public void setReadyToAutoplay(boolean readyToAutoplay) {
        this.readyToAutoplay = readyToAutoplay;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * Returns true only when both ids are non-null and equal; a player with no client id, or an
     * app with no id yet, is never treated as self.
     */
    public boolean isSelf() {

        String appUuid = AndroidUtils.getAppUuid();

        return clientUuid != null && appUuid != null && appUuid.equals(clientUuid);
    }
}
