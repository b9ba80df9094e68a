/*
 * Holds the client's multiplayer session in one mutable object, which registers itself for
 * dependency injection when constructed: room, table and pool listings, the current room, table
 * and game identifiers, pending-join markers, status flags, queued game messages and results. Most
 * members are plain accessors, and the list getters hand out the field's own list, so callers
 * change shared state through them. The one derived value is a per-seat memory of the last player
 * seen at each PlayerPosition. setCurrentTable resets this memory when the table's UUID changes
 * and then refreshes it from the new table.
 */
package com.ixdaria.multiplayer;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.Client;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.state.MatchmakingPoolInfo;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.state.PlayerResultInfo;
import com.ixdaria.multiplayer.state.RoomInfo;
import com.ixdaria.multiplayer.state.TableInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MultiplayerState {
	
	// Updating
	private List<PlayerInfo> playerInfos = new ArrayList<PlayerInfo>();

	// Remote Notifications
	private List<GameMessage> remoteGameActions = new ArrayList<GameMessage>();
	/**
	 * Neither message list has a setter, so callers add and remove messages through the list a
	 * getter returns, and each list keeps the same instance for the object's lifetime.
	 */
	private List<GameMessage> remoteGameDecks = new ArrayList<GameMessage>();
	
	// Room/Table
	private List<RoomInfo> currentRooms = new ArrayList<RoomInfo>();
	private List<TableInfo> currentRoomTables = new ArrayList<TableInfo>();
	/**
	 * Remembers, for each seat, the last player seen in it, so an emptied seat can still report
	 * who sat there; the TreeMap keeps seats in the enum's declaration order.
	 */
	private Map<PlayerPosition, PlayerInfo> lastPlayerForPosition = new TreeMap<PlayerPosition, PlayerInfo>();
	private List<MatchmakingPoolInfo> currentPools = new ArrayList<MatchmakingPoolInfo>();

	private RoomInfo currentRoom;
	private TableInfo currentTable;
	private String gameUuid;
	private PlayerPosition playerPosition;	

	/**
	 * Pending-join markers: this class only stores them and leaves setting and clearing to
	 * callers.
	 */
	private String awaitingJoinRoomUniqueId;
	private String awaitingJoinTableUuid;
	private Map<String, Object> awaitingJoinPoolOptions;
	private Map<String, Object> currentPoolOptions;
	private CardGame game;
	private Client client;
		
	private boolean tableHost;
	private boolean awaitingDeck;
	private boolean playerDisconnected;
	private boolean firstHand;
	private boolean showTableJoinErrors;
	private boolean matchmaking;
	
	private List<PlayerResultInfo> playerResults;

	public MultiplayerState() {
		// Register this object under the MultiplayerState key so other objects can get it
		// via dependency injection.
		DependencyInjector.registerObject(this, "MultiplayerState");
	}
	
	public List<PlayerInfo> getPlayerInfos() {
		return playerInfos;
	}
	
	public void setPlayerInfos(List<PlayerInfo> playerInfos) {
		this.playerInfos = playerInfos;
	}
	
	public List<GameMessage> getRemoteGameActions() {
		return remoteGameActions;
	}
	
	public List<GameMessage> getRemoteGameDecks() {
		return remoteGameDecks;
	}
	
	public List<RoomInfo> getCurrentRooms() {
		return currentRooms;
	}
	
	public void setCurrentRooms(List<RoomInfo> currentRooms) {
		this.currentRooms = currentRooms;
	}
	
	public List<TableInfo> getCurrentRoomTables() {
		return currentRoomTables;
	}
	
	public void setCurrentRoomTables(List<TableInfo> currentRoomTables) {
		this.currentRoomTables = currentRoomTables;
	}
		
	public CardGame getGame() {
		return game;
	}
	
	public void setGame(CardGame game) {
		this.game = game;
	}
	
	public Client getClient() {
		return client;
	}
	
	public void setClient(Client client) {
		this.client = client;
	}

	public RoomInfo getCurrentRoom() {
		return currentRoom;
	}
	
	public void setCurrentRoom(RoomInfo currentRoom) {
		this.currentRoom = currentRoom;
	}
	
	public TableInfo getCurrentTable() {
		return currentTable;
	}
	
	/**
	 * The seat memory is cleared only when a non-null table arrives and either no table was set or
	 * its UUID differs, so the incoming table's UUID must be non-null. Example: setting table A
	 * and then A again keeps the memory, while A followed by B clears it before refreshing.
	 * Passing null skips the reset and, through the early return below, leaves the memory
	 * untouched while currentTable becomes null.
	 */
	public void setCurrentTable(TableInfo currentTable) {
		if ((currentTable != null) && ((this.currentTable == null) || !currentTable.getUuid().equals(this.currentTable.getUuid()))) {
			resetLastPlayerForPosition();
		}
		
		this.currentTable = currentTable;
		
		updateLastPlayerForPosition();
	}
	
	/**
	 * Swaps in a new map rather than clearing the old one, so a map obtained earlier is not
	 * changed.
	 */
	private void resetLastPlayerForPosition() {
		lastPlayerForPosition = new TreeMap<PlayerPosition, PlayerInfo>();
	}
	
	/**
	 * Occupied seats overwrite their remembered player. For an empty seat, the remembered player
	 * is dropped only if that client UUID is still among the table's players, which means they
	 * moved to another seat; a player who left the table stays remembered. Example: P moves from
	 * seat X to seat Y, so Y now maps to P and X's entry is removed; if P leaves instead, X keeps
	 * P.
	 */
	private void updateLastPlayerForPosition() {
		if (currentTable == null) {
			return;
		}

		// Client UUIDs of everyone now at the table, used below to tell a player who moved seats
		// from one who left.
		List<String> playerClientUuids = new ArrayList<String>();
		for (PlayerInfo player : currentTable.getPlayers()) {
			playerClientUuids.add(player.getClientUuid());
		}

		for (PlayerPosition position : PlayerPosition.values()) {
			PlayerInfo playerForPosition = currentTable.getPlayerForPosition(position);
			
			if (playerForPosition != null) {
				lastPlayerForPosition.put(position, playerForPosition);
			} else {
				// The local shadows the field of the same name, which is why the field is reached
				// through this.
				PlayerInfo lastPlayerForPosition = this.lastPlayerForPosition.get(position);
				
				if ((lastPlayerForPosition != null) && playerClientUuids.contains(lastPlayerForPosition.getClientUuid())) {
					this.lastPlayerForPosition.remove(position);
				}
			}
		}
	}
	
	/**
	 * Returns null for any seat not occupied since the last reset.
	 */
	public PlayerInfo getLastPlayerForPosition(PlayerPosition position) {
		return lastPlayerForPosition.get(position);
	}
			
	public String getAwaitingJoinRoomUniqueId() {
		return awaitingJoinRoomUniqueId;
	}
	
	public void setAwaitingJoinRoomUniqueId(String awaitingJoinRoomUniqueId) {
		this.awaitingJoinRoomUniqueId = awaitingJoinRoomUniqueId;
	}
	
	public String getAwaitingJoinTableUuid() {
		return awaitingJoinTableUuid;
	}
	
	public void setAwaitingJoinTableUuid(String awaitingJoinTableUuid) {
		this.awaitingJoinTableUuid = awaitingJoinTableUuid;
	}
	
	public String getGameUuid() {
		return gameUuid;
	}
	
	public void setGameUuid(String gameUuid) {
		this.gameUuid = gameUuid;
	}
	
	public PlayerPosition getPlayerPosition() {
		return playerPosition;
	}
	
	public void setPlayerPosition(PlayerPosition playerPosition) {
		this.playerPosition = playerPosition;
	}

	public boolean isTableHost() {
		return tableHost;
	}
	
	public void setTableHost(boolean tableHost) {
		this.tableHost = tableHost;
	}
	
	public boolean isAwaitingDeck() {
		return awaitingDeck;
	}
	
	public void setAwaitingDeck(boolean awaitingDeck) {
		this.awaitingDeck = awaitingDeck;
	}
	
	public boolean isPlayerDisconnected() {
		return playerDisconnected;
	}
	
	public void setPlayerDisconnected(boolean playerDisconnected) {
		this.playerDisconnected = playerDisconnected;
	}
	
	public boolean isFirstHand() {
		return firstHand;
	}
	
	public void setFirstHand(boolean firstHand) {
		this.firstHand = firstHand;
	}

	public void setShowTableJoinErrors(boolean showErrors) {
		showTableJoinErrors = showErrors;
	}

	public boolean getShowTableJoinErrors() {
		return showTableJoinErrors;
	}
	
	public List<MatchmakingPoolInfo> getCurrentPools() {
		return currentPools;
	}
	
	public void setCurrentPools(List<MatchmakingPoolInfo> currentPools) {
		this.currentPools = currentPools;
	}
	
	public Map<String, Object> getAwaitingJoinPoolOptions() {
		return awaitingJoinPoolOptions;
	}
	
	public void setAwaitingJoinPoolOptions(Map<String, Object> poolOptions) {
		this.awaitingJoinPoolOptions = poolOptions;
	}
	
	public Map<String, Object> getCurrentPoolOptions() {
		return currentPoolOptions;
	}
	
	public void setCurrentPoolOptions(Map<String, Object> poolOptions) {
		this.currentPoolOptions = poolOptions;
	}
	
	public boolean isMatchmaking() {
		return matchmaking;
	}
	
	public void setMatchmaking(boolean matchmaking) {
		this.matchmaking = matchmaking;
	}
	
	public List<PlayerResultInfo> getPlayerResults() {
		return playerResults;
	}
	
	public void setPlayerResults(List<PlayerResultInfo> playerResults) {
		this.playerResults = playerResults;
	}
	
	/**
	 * While a table is set, the seat is read from the table's self player, which must then be
	 * non-null. Otherwise the stored playerPosition is returned, which may itself be null.
	 */
	public PlayerPosition getSelfPlayerPosition() {
		if (currentTable != null) {
			return currentTable.getSelfPlayer().getPosition();
		} else {
			return getPlayerPosition();
		}
	}
}
