/*
 * Serializable state of one card game, passed around and mutated through plain setters. The
 * constructor alone creates a random uuid, stamps the creation time and sets the AI level to -1;
 * every other field stays false or null until a setter runs. Only adding and removing players is
 * synchronized on the instance. The remaining methods derive answers from this state: finding a
 * player by seat, checking readiness, a short log label and whether the "rated" option is set.
 */
package com.ixdaria.games.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Game implements Serializable {
    /**
     * Fixed so instances serialized earlier can still be read after compatible class changes.
     */
    private static final long serialVersionUID = 1L;

    private List<Player> players;
    /**
     * Assigned once in the constructor and never changed by any setter.
     */
    private String uuid;
    private String appGroupName;
    private Date createdAt;
    private boolean gameStarted;
    private boolean gameCompleted;
    private boolean matchmaking;
    private boolean publicGame;
    private boolean playerLeftGame;
    private boolean teamGame;
    private Double averageRating;
    private int aiLevel;
    /**
     * Null until setOptions is called; isRatedGame reads the "rated" entry from this map.
     */
    private Map<String, Object> options;
    private List<Player> winningPlayers;
    private List<Player> losingPlayers;
    private List<Player> incompletePlayers;
    private List<Player> initialPlayers;
    private boolean firstHandCompleted;

    public Game() {
        super();

        players = new ArrayList<>();
        uuid = UUID.randomUUID().toString();
        createdAt = new Date();
        gameStarted = false;
        gameCompleted = false;
        firstHandCompleted = false;
        aiLevel = -1;
    }

    /**
     * Both mutators lock the instance, so concurrent adds and removes cannot interleave.
     */
    public synchronized void addPlayer(Player player) {
        players.add(player);
    }

    /**
     * Removes the first player equal to the argument, if any; an absent player leaves the list
     * unchanged.
     */
    public synchronized void removePlayer(Player player) {
        players.remove(player);
    }

    public List<Player> getPlayers() {
        return players;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAppGroupName() {
        return appGroupName;
    }

    public void setAppGroupName(String appGroupName) {
        this.appGroupName = appGroupName;
    }

    /**
     * Returns a copy so callers cannot move the stored creation time by mutating the Date.
     */
    public Date getCreatedAt() { return new Date(createdAt.getTime()); }

    public boolean isGameStarted() {
        return gameStarted;
    }

    public void setGameStarted(boolean gameStarted) {
        this.gameStarted = gameStarted;
    }

    public boolean isGameCompleted() {
        return gameCompleted;
    }

    public void setGameCompleted(boolean gameCompleted) {
        this.gameCompleted = gameCompleted;
    }

    public boolean isMatchmaking() {
        return matchmaking;
    }

    public void setMatchmaking(boolean matchmaking) {
        this.matchmaking = matchmaking;
    }

    public boolean isPublicGame() {
        return publicGame;
    }

    public void setPublicGame(boolean publicGame) {
        this.publicGame = publicGame;
    }

    public boolean getPlayerLeftGame() {
        return playerLeftGame;
    }

    public void setPlayerLeftGame(boolean playerLeftGame) {
        this.playerLeftGame = playerLeftGame;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public void setOptions(Map<String, Object> options) {
        this.options = options;
    }

    public List<Player> getWinningPlayers() {
        return winningPlayers;
    }

    public void setWinningPlayers(List<Player> winningPlayers) {
        this.winningPlayers = winningPlayers;
    }

    public List<Player> getLosingPlayers() {
        return losingPlayers;
    }

    public void setLosingPlayers(List<Player> losingPlayers) {
        this.losingPlayers = losingPlayers;
    }

    public List<Player> getIncompletePlayers() {
        return incompletePlayers;
    }

    public void setIncompletePlayers(List<Player> incompletePlayers) {
        this.incompletePlayers = incompletePlayers;
    }

    /**
     * Returns a read-only view; changes must go through setInitialPlayers.
     */
    public List<Player> getInitialPlayers() {
        return Collections.unmodifiableList(initialPlayers);
    }

    public void setInitialPlayers(List<Player> initialPlayers) {
        this.initialPlayers = initialPlayers;
    }

    public boolean isTeamGame() {
        return teamGame;
    }

    public void setTeamGame(boolean teamGame) {
        this.teamGame = teamGame;
    }

    public Double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(Double averageRating) {
        this.averageRating = averageRating;
    }

    public int getAiLevel() {
        return aiLevel;
    }

    public void setAiLevel(int aiLevel) {
        this.aiLevel = aiLevel;
    }

    public boolean isFirstHandCompleted() {
        return firstHandCompleted;
    }

    public void setFirstHandCompleted(boolean firstHandCompleted) {
        this.firstHandCompleted = firstHandCompleted;
    }

    /**
     * Compares positions with == and returns the first player seated there, or null when the seat
     * is empty.
     */
    public Player getPlayerWithPosition(PlayerPosition position) {
        for (Player playerInGame : players) {
            if (playerInGame.getPosition() == position) {
                return playerInGame;
            }
        }
        return null;
    }

    /**
     * An empty game counts as not ready, so a game with no players never reports everyone ready.
     */
    public boolean allPlayersReadyToPlay() {
        List<Player> playerList = getPlayers();
        if (playerList.size() == 0) return false;
        for (Player player : playerList) {
            if (!player.isReadyToPlay()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the first eight characters of the uuid, giving labels like "Game(1a2b3c4d)".
     */
    public String toLogString() {
        return "Game(" + uuid.substring(0, 8) + ")";
    }

    /**
     * Any numeric type is accepted and truncated with longValue, so 1 or 2.0 counts as rated,
     * while 0, 0.5 or a missing entry does not.
     */
    public boolean isRatedGame() {
        Number optionVal = (Number)options.get("rated");
        return optionVal != null && optionVal.longValue() != 0;
    }
}
