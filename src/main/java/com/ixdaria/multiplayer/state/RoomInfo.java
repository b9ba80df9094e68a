package com.ixdaria.multiplayer.state;

/**
 * A game room as the room server lists it ("rooms available", "room joined"). Filled in by
 * MessageUtils; fields the message lacks keep their defaults.
 */
public class RoomInfo {


    private String uniqueId;
    private int skillLevel;
    private String name;
    private int playerCount;
    private int openTables;
    private boolean full;


    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getSkillLevel() {
        return skillLevel;
    }

    public void setSkillLevel(int skillLevel) {
        this.skillLevel = skillLevel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPlayerCount() {
        return playerCount;
    }

    public void setPlayerCount(int playerCount) {
        this.playerCount = playerCount;
    }

    public void setOpenTables(int openTables) {
        this.openTables = openTables;
    }

    public boolean isFull() {
        return full;
    }

    public void setFull(boolean full) {
        this.full = full;
    }
}
