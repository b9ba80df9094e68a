/*
 * Holds one matchmaking pool's description taken from server data. fromJson turns a JsonObject
 * into a map and passes it to fromMap, which copies the group name, the options map and the player
 * count into a new instance that exposes them through read-only getters.
 */
package com.ixdaria.multiplayer.state;

import com.galroren.json.JsonObject;

import java.util.Map;

public class MatchmakingPoolInfo {


    private String appGroupName;
    private Map<String, Object> options;
    private int players;


    public static MatchmakingPoolInfo fromJson(JsonObject json) {

        Map<String, Object> jsonMap = json.toMap();

        return fromMap(jsonMap);
    }

    public static MatchmakingPoolInfo fromMap(Map<String, Object> jsonMap) {

        MatchmakingPoolInfo matchmakingPoolInfo = new MatchmakingPoolInfo();

        matchmakingPoolInfo.appGroupName = (String)jsonMap.get("appGroupName");
        matchmakingPoolInfo.options = (Map<String, Object>)jsonMap.get("options");
        // The count may arrive as any Number, so intValue truncates, e.g. 4.0 becomes 4; a missing
        // key unboxes null and throws NullPointerException.
        matchmakingPoolInfo.players = ((Number)jsonMap.get("players")).intValue();

        return matchmakingPoolInfo;
    }

    public String getAppGroupName() {
        return appGroupName;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public int getPlayers() {
        return players;
    }
}
