/*
 * Builds each outgoing GameMessage with a fixed name, its parameters and an optional payload. Most
 * messages keep BaseMessage's default of sequenced. The join server, leave server, game status,
 * leave game and heartbeat messages are marked unsequenced. Parameter maps built here are copied
 * into JSON by the BaseMessage constructor. A game action is serialized with the delegate's game
 * serializer into a UTF-8 payload, which BaseMultiplayerDelegate.playRemoteActions reads back.
 */
package com.ixdaria.multiplayer;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.cardgame.Action;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.json.JsonSerializer;
import com.galroren.json.JsonObject;
import com.galroren.util.RandomUtil;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MessageFactory {
	private MultiplayerState multiplayerState;
	private MultiplayerDelegate multiplayerDelegate;
	private AccountService accountService;
	
	public MessageFactory() {
		DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
		// The injected delegate provides the serializer that createGameActionMessage needs.
		DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");
		DependencyInjector.requestInjection(this, "AccountService", "accountService");
		DependencyInjector.registerObject(this, "MessageFactory");
	}
	
	/**
	 * The clientInfo entries are copied into the message parameters; a null map gives empty
	 * parameters.
	 */
	public GameMessage createJoinServerMessage(Map<String, Object> clientInfo) {
		GameMessage message = new GameMessage("join server", clientInfo, null);
		message.setSequenced(false);
		
		return message;
	}
	
	public GameMessage createLeaveServerMessage() {
		GameMessage message = new GameMessage("leave server", new JsonObject(), null);
		message.setSequenced(false);
		
		return message;
	}
	
	public GameMessage createUpdateUserMessage() {
		return new GameMessage("update user", new JsonObject(), null);
	}
	
	/**
	 * The position is sent as its enum name, and the action becomes the payload as UTF-8 JSON
	 * text.
	 */
	public GameMessage createGameActionMessage(final Action action, final PlayerPosition playerPosition) {
		JsonSerializer serializer = multiplayerDelegate.createGameSerializer();
		
		GameMessage m = new GameMessage("game action", new HashMap<String, Object>() {{
			put("position", playerPosition.name());
		}}, serializer.serialize(action).getBytes(Charset.forName("UTF-8")));
		
		return m;
	}
	
	public GameMessage createGameStatusMessage(final String gameStatus) {
		Map<String, Object> params = null;
		
		// A null or empty status leaves params null, which BaseMessage turns into empty JSON with
		// no "gameStatus" key.
		if (!StringUtils.isEmpty(gameStatus)) {
			params = new HashMap<String, Object>() {{
				put("gameStatus", gameStatus);
			}};
		}
		
		GameMessage message = new GameMessage("game status", params, null);
		message.setSequenced(false);
		
		return message;
	}
	
	public GameMessage createLeaveGameMessage() {
		GameMessage message = new GameMessage("leave game", new JsonObject(), null);
		message.setSequenced(false);
		
		return message;
	}
	
	public GameMessage createRequestPoolsMessage() {
		return new GameMessage("request pools", new JsonObject(), null);
	}
	
	public GameMessage createJoinPoolMessage(final Map<String, Object> options, final boolean allowRedirect) {
		return new GameMessage("join pool", new HashMap<String, Object>() {{
			// allowRedirect goes in as a Boolean, while the ready flags further down are sent as
			// the strings "true" or "false".
			put("options", options);
			put("allowRedirect", allowRedirect);
		}}, null);
	}
	
	public GameMessage createLeavePoolMessage() {
		return new GameMessage("leave pool", new JsonObject(), null);
	}
	
	public GameMessage createRequestRoomsMessage() {
		return new GameMessage("request rooms", new JsonObject(), null);
	}
	
	public GameMessage createJoinRoomMessage(final String roomUniqueId) {
		return new GameMessage("join room", new HashMap<String, Object>() {{
			put("roomUniqueId", roomUniqueId);
		}}, null);
	}
	
	public GameMessage createLeaveRoomMessage() {
		return new GameMessage("leave room", new JsonObject(), null);
	}
	
	public GameMessage createStartBrowsingMessage() {
		return new GameMessage("start browsing", new JsonObject(), null);
	}
	
	public GameMessage createStopBrowsingMessage() {
		return new GameMessage("stop browsing", new JsonObject(), null);
	}
	
	public GameMessage createReadyToStartMessage(final boolean readyToStart) {
		return new GameMessage("ready to start", new HashMap<String, Object>() {{
			// String.valueOf turns the flag into "true" or "false" text, not a JSON boolean.
			put("readyToStart", String.valueOf(readyToStart));
		}}, null);
	}
	
	public GameMessage createReadyToAutoplayMessage(final boolean readyToAutoplay) {
		return new GameMessage("ready to autoplay", new HashMap<String, Object>() {{
			put("readyToAutoplay", String.valueOf(readyToAutoplay));
		}}, null);
	}
	
	public GameMessage createJoinTableMessage(final String tableUuid, final PlayerPosition position) {
		return new GameMessage("join table", new HashMap<String, Object>() {{
			put("tableUuid", tableUuid);
			put("position", position.name());
		}}, null);
	}
	
	/**
	 * Same message name as the overload above, but with no "position" key.
	 */
	public GameMessage createJoinTableMessage(final String tableUuid) {
		return new GameMessage("join table", new HashMap<String, Object>() {{
			put("tableUuid", tableUuid);
		}}, null);
	}
	
	public GameMessage createLeaveTableMessage() {
		return new GameMessage("leave table", new JsonObject(), null);
	}
	
	public GameMessage createChatMessage(final String text) {
		return new GameMessage("chat", new HashMap<String, Object>() {{
			put("message", text);
			// A fresh random uniqueId is made per call, so two identical texts still get different
			// ids.
			put("uniqueId", RandomUtil.randomUuid().toString());
		}}, null);
	}
	
	public GameMessage createCreateTableMessage(Map<String, Object> options, boolean publicGame) {
		final JsonObject optionsJson = new JsonObject();
		
		// options must not be null, since entrySet is called on it directly; its entries are
		// copied into a nested "options" object.
		Iterator<Map.Entry<String, Object>> i = options.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, Object> e = i.next();
			
			optionsJson.put(e.getKey(), e.getValue());
		}
		
		final JsonObject tableParameters = new JsonObject();
		tableParameters.put("options", optionsJson);
		tableParameters.put("publicGame", publicGame);
		
		// The JsonObject is passed as is and becomes the message's parameter object.
		return new GameMessage("create table", tableParameters, null);
	}
	
	public GameMessage createSetPublicGameMessage(final String gameUuid, final boolean publicGame) {
		return new GameMessage("set public game", new HashMap<String, Object>() {{
			// The gameUuid argument is sent under the "tableUuid" key.
			put("tableUuid", gameUuid);
			put("publicGame", publicGame);
		}}, null);
	}
	
	public GameMessage createMoveToTablePositionMessage(final PlayerPosition pos) {
		return new GameMessage("move to table position", new HashMap<String, Object>() {{
			put("position", pos.name());
		}}, null);
	}
	
	public GameMessage createBootPlayerMessage(final String clientUuidToBoot) {
		return new GameMessage("boot player", new HashMap<String, Object>() {{
			put("clientUuid", clientUuidToBoot);
		}}, null);
	}
	
	public GameMessage createTableInactiveMessage() {
		return new GameMessage("table inactive", new JsonObject(), null);
	}
	
	public GameMessage createHeartbeatMessage() {
		GameMessage m = new GameMessage("heartbeat", new JsonObject(), null);
		
		m.setSequenced(false);
		
		return m;
	}
	
	public GameMessage createGetFriendStatusesMessage(final List<Long> friendUserIds) {
		// The ids are joined with commas into the payload: [12, 34] becomes the UTF-8 bytes of
		// "12,34", and an empty list gives an empty payload.
		byte[] payload = StringUtils.join(friendUserIds, ",").getBytes(Charset.forName("UTF-8"));
		
		return new GameMessage("get player statuses", new HashMap<String, Object>() {{
			put("type", "playerStatuses");
		}}, payload);
	}
	
	public GameMessage createInviteFriendsMessage(final List<Long> userIds, final String roomUniqueId,
		final String tableUuid) {
		
		// Unlike the status request, the joined ids travel as a parameter string, not as a
		// payload.
		final String userIdsString = StringUtils.join(userIds, ",");
		
		return new GameMessage("invite friends", new HashMap<String, Object>() {{
			put("userIds", userIdsString);
			put("roomUniqueId", roomUniqueId);
			put("tableUuid", tableUuid);
		}}, null);
	}
	
	public void setMultiplayerState(MultiplayerState multiplayerState) {
		this.multiplayerState = multiplayerState;
	}
	
	public void setMultiplayerDelegate(MultiplayerDelegate multiplayerDelegate) {
		this.multiplayerDelegate = multiplayerDelegate;
	}
	
	public void setAccountService(AccountService accountService) {
		this.accountService = accountService;
	}
}
