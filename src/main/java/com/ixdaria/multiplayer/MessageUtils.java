/*
 * Turns the parameters and payload of an incoming GameMessage into client-side state objects such
 * as players, tables, rooms, matchmaking pools and cards, plus single string fields. Several
 * parameters carry nested JSON as strings, so those are parsed again into JsonObject or JsonArray
 * before being read. Deck cards come from the raw payload through the injected delegate's game
 * serializer. The constructor requests injection of the shared multiplayer objects and registers
 * this instance under "MessageUtils".
 */
package com.ixdaria.multiplayer;

import com.ixdaria.cardgame.Card;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.state.MatchmakingPoolInfo;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.state.RoomInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.galroren.json.JsonArray;
import com.galroren.json.JsonObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageUtils {
	private static final Logger logger = LoggerFactory.getLogger(MessageUtils.class);
	
	private MultiplayerDelegate<?, ?> multiplayerDelegate;
	private MultiplayerState multiplayerState;
	
	public MessageUtils() {
		// The injector is asked to fill these fields; getCardsFromGameDeckMessage needs
		// multiplayerDelegate set before it runs.
		DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
		DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");
		
		DependencyInjector.registerObject(this, "MessageUtils");
	}
	
	public List<PlayerInfo> getPlayerInfosFromMessage(GameMessage message) {
		// "playerInfos" holds a JSON object as a string, keyed by something other than the player
		// data itself.
		JsonObject playersJson = new JsonObject(message.getParameterJson().getString("playerInfos"));
		List<PlayerInfo> playerInfos = new ArrayList<>();
		// Keys are dropped; the list order follows the key set order of toStringMap.
		for (String key : playersJson.toStringMap().keySet()) {
			playerInfos.add(PlayerInfo.fromJson(playersJson.getJsonObject(key)));
		}
		return playerInfos;			
	}
	
	public PlayerInfo getPlayerInfoFromMessage(GameMessage message) {
		return PlayerInfo.fromJson(new JsonObject(message.getParameterJson().getString("playerInfo")));
	}
	
	public TableInfo getTableInfoFromMessage(GameMessage message) {
		return TableInfo.fromJson(new JsonObject(message.getParameterJson().getString("table")));
	}
	
	public List<Card> getCardsFromGameDeckMessage(GameMessage message) {
		// A name mismatch is only logged, and deserialization still goes ahead.
		if (!message.getName().equals("game deck")) {
			logger.error("Trying to get cards from non-'game deck' message, actual type is '" + message.getName() + "'");
		}
		
		// The payload bytes are decoded as UTF-8, and the result is cast unchecked to a list of
		// cards.
		return (List<Card>)multiplayerDelegate.createGameSerializer().deserialize(new String(message.getPayload(), Charset.forName("UTF-8")));		
	}
	
	public List<MatchmakingPoolInfo> getPoolInfosFromMessage(GameMessage message) {
		JsonObject json = message.getParameterJson();
		// "pools" is a JSON array stored as a string, so it is parsed before it is read.
		JsonArray poolsArray = new JsonArray(json.getString("pools"));
		// The list is sized in advance to the number of pools.
		List<MatchmakingPoolInfo> poolInfos = new ArrayList<>(poolsArray.length());
		for (int i = 0; i < poolsArray.length(); i++) {
			poolInfos.add(MatchmakingPoolInfo.fromJson(poolsArray.getJsonObject(i)));
		}
		return poolInfos;
	}
	
	public Map<String, Object> getPoolOptionsFromMessage(GameMessage message) {
		return message.getParameterJson().getJsonObject("options").toMap();
	}
	
	public List<RoomInfo> getRoomsFromMessage(GameMessage message) {
		JsonObject json = message.getParameterJson();
		// Like "pools", "rooms" arrives as a string holding a JSON array.
		JsonArray roomsArray = new JsonArray(json.getString("rooms"));
		List<RoomInfo> rooms = new ArrayList<>(roomsArray.length());
		for (int i = 0; i < roomsArray.length(); i++) {
			JsonObject roomJson = roomsArray.getJsonObject(i);
			RoomInfo roomInfo = new RoomInfo();
			roomInfo.setUniqueId(roomJson.getString("roomUniqueId"));
			roomInfo.setSkillLevel(roomJson.getInt("skillLevel"));
			roomInfo.setName(roomJson.getString("name"));
			roomInfo.setPlayerCount(roomJson.getInt("players"));
			roomInfo.setOpenTables(roomJson.getInt("openTables"));
			roomInfo.setFull(roomJson.getBoolean("full"));
			rooms.add(roomInfo);
		}
		return rooms;
	}
	
	public RoomInfo getRoomFromMessage(GameMessage message) {
		JsonObject json = message.getParameterJson();
		// Only id, name, player count and the full flag are read, so skill level and open tables
		// keep whatever RoomInfo starts with.
		JsonObject roomJson = new JsonObject(json.getString("room"));
		RoomInfo roomInfo = new RoomInfo();
		roomInfo.setUniqueId(roomJson.getString("roomUniqueId"));
		roomInfo.setName(roomJson.getString("name"));
		roomInfo.setPlayerCount(roomJson.getInt("players"));
		roomInfo.setFull(roomJson.getBoolean("full"));
		return roomInfo;
	}
	
	public String getRoomUniqueIdFromMessage(GameMessage message) {
		return message.getParameterJson().getString("roomUniqueId");
	}
	
	public String getUserReadableTitleFromMessage(GameMessage message) {
		// With the null default, an absent key returns null rather than a string.
		return message.getParameterJson().optString("userReadableTitle", null);
	}
	
	public String getUserReadableMessageFromMessage(GameMessage message) {
		return message.getParameterJson().optString("userReadableMessage", null);
	}
	
	public String getErrorTypeFromMessage(GameMessage message) {
		return message.getParameterJson().optString("errorType", null);
	}
	
	public PlayerPosition getPlayerPositionFromMessage(GameMessage message) {
		// The string must exactly match a PlayerPosition constant name, or valueOf throws
		// IllegalArgumentException.
		return PlayerPosition.valueOf(message.getParameterJson().getString("position"));
	}
	
	public String getGameUuidFromMessage(GameMessage message) {
		// Checking has first means a missing key returns null without calling getString.
		if (message.getParameterJson().has("gameUuid")) {
			return message.getParameterJson().getString("gameUuid");
		}

		return null;
	}
	
	public String getTableUuidFromMessage(GameMessage message) {
		if (message.getParameterJson().has("tableUuid")) {
			return message.getParameterJson().getString("tableUuid");
		}
		
		return null;
	}
	
	public void setMultiplayerState(MultiplayerState multiplayerState) {
		this.multiplayerState = multiplayerState;
	}
	
	public void setMultiplayerDelegate(MultiplayerDelegate<?, ?> multiplayerDelegate) {
		this.multiplayerDelegate = multiplayerDelegate;
	}
}
