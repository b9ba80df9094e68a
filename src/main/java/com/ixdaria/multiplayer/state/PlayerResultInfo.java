/*
 * Holds one player's outcome after a game: fromJson reads the rating change, the win flag and a
 * nested player object, which PlayerInfo.fromJson decodes.
 */
package com.ixdaria.multiplayer.state;

import com.galroren.json.JsonObject;

public class PlayerResultInfo {


    private int ratingChange;
    private boolean wonGame;
    private PlayerInfo playerInfo;


    public static PlayerResultInfo fromJson(JsonObject json) {

        PlayerResultInfo resultInfo = new PlayerResultInfo();

        resultInfo.ratingChange = json.getInt("ratingChange");
        resultInfo.wonGame = json.getBoolean("wonGame");
        // The nested player goes through PlayerInfo's defaults, so optional fields missing there
        // come back as false, 0 or null.
        resultInfo.playerInfo = PlayerInfo.fromJson(json.getJsonObject("player"));

        return resultInfo;
    }

    public int getRatingChange() {
        return ratingChange;
    }

    public boolean isWonGame() {
        return wonGame;
    }

    public PlayerInfo getPlayerInfo() {
        return playerInfo;
    }
}
