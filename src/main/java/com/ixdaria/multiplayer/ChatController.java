/*
 * Keeps the chat messages for the current table and a saved rolling log of recent chat lines. The
 * constructor gathers its collaborators through DependencyInjector and registers a default cap of
 * 60 log lines. It then loads any saved log and subscribes to the table-joined and
 * enter-multiplayer notifications. Each change to the message list posts
 * ChatMessagesDidUpdateNotification carrying a read-only view of that list. Outgoing messages go
 * out through MultiplayerController and are then stored and logged locally the same way as
 * received ones.
 */
package com.ixdaria.multiplayer;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ChatController {
	private static final String MultiplayerChatEnabledKey = "MultiplayerChatEnabledKey";
	
	private static final String MultiplayerRecentChatMessagesKey = "MultiplayerRecentChatMessagesKey";
	private static final String MultiplayerRecentChatMessagesCountKey = "MultiplayerRecentChatMessagesCountKey";
	
	AppConfig appConfig;
	AppKeyValueStore keyValueStore;
	NotificationCenter notificationCenter;
	MultiplayerState multiplayerState;
	MultiplayerController<?> multiplayerController;
	MultiplayerUiDelegate<?> multiplayerUIDelegate;
	/**
	 * Messages for the current table only; tableJoined empties the list.
	 */
	List<ChatMessage> messages;
	/**
	 * Saved to the key-value store after every append, under MultiplayerRecentChatMessagesKey.
	 */
	List<String> recentMessages;
	
	public ChatController() {
		this.messages = new ArrayList<ChatMessage>();
		
		DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
		DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
		DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
		DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
		DependencyInjector.registerObject(this, "ChatController");
		
		// Must be registered before appendRecentMessageString reads this key to trim the log.
		appConfig.registerDefaultValue(MultiplayerRecentChatMessagesCountKey, 60);
		
		// When nothing is saved, a new empty list is used; it is first saved on the next append.
		recentMessages = (List<String>)keyValueStore.getObject(MultiplayerRecentChatMessagesKey);
		if (recentMessages == null) {
			recentMessages = new ArrayList<String>();
		}
		
		// The method-name strings refer to the public tableJoined and enterMultiplayer methods
		// below, which take the Notification.
		notificationCenter.addObserver(this, "tableJoined", "MultiplayerTableJoinedNotification");
		notificationCenter.addObserver(this, "enterMultiplayer", "EnterMultiplayerNotification");
	}
	
	public void tableJoined(Notification n) {
		clearMessages();
	}
	
	protected void clearMessages() {
		messages.clear();
		postChatMessagesUpdateNotification();
	}
	
	public void receivedMessage(ChatMessage message) {
		messages.add(message);
		
		// The message is stored, announced and logged whether or not chat is enabled; only
		// delivery to the UI delegate depends on the setting.
		if (isChatEnabled()) {
			multiplayerUIDelegate.receivedChatMessage(message);
		}
		
		postChatMessagesUpdateNotification();
		appendRecentMessage(message);
	}
	
	public void sendMessage(ChatMessage message) {
		// Only the text is sent. The local copy is added at once rather than waiting for any echo
		// from the server.
		multiplayerController.sendChatMessage(message.getMessage());
		
		messages.add(message);
		
		postChatMessagesUpdateNotification();
		appendRecentMessage(message);
	}
	
	protected void appendRecentMessage(ChatMessage message) {
		String debugString = message.toDebugString();
		// Long entries are cut to 100 characters plus "...": a 130-character debug string is
		// stored as 103 characters.
		if (debugString.length() > 100) {
			debugString = debugString.substring(0, 100) + "...";
		}
		
		appendRecentMessageString(debugString);
	}
	
	protected void appendRecentMessageString(String str) {
		recentMessages.add(str);
		
		// Drops the oldest lines until the log fits the configured cap. With the cap at 60 and 61
		// lines, one line goes; a lowered cap trims several at once.
		while (recentMessages.size() > appConfig.getInteger(MultiplayerRecentChatMessagesCountKey)) {
			recentMessages.remove(0);
		}
		
		// The whole list is written back on every append.
		keyValueStore.setObject(MultiplayerRecentChatMessagesKey, recentMessages);
	}
	
	public void enterMultiplayer(Notification n) {
		// The timestamp is formatted in UTC, whatever the device time zone is.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		appendRecentMessageString(String.format("Multiplayer Session Started %s UTC", sdf.format(new Date())));
	}
	
	protected void postChatMessagesUpdateNotification() {
		Map<String, Object> userInfo = new HashMap<String, Object>();
		// Collections.unmodifiableList gives a live read-only view, so observers holding it see
		// later changes to messages.
		userInfo.put("UserInfoChatMessagesKey", getMessages());
		
		notificationCenter.postNotification("ChatMessagesDidUpdateNotification", this, userInfo);
	}
	
	public List<ChatMessage> getMessages() {
		return Collections.unmodifiableList(messages);
	}
	
	public boolean isChatEnabled() {
		// Chat counts as enabled when the setting was never stored, and it is always enabled while
		// matchmaking, whatever the stored value.
		return keyValueStore.getBoolean(MultiplayerChatEnabledKey, true) || multiplayerState.isMatchmaking();
	}
	
	public void setChatEnabled(boolean enabled) {
		keyValueStore.setBoolean(MultiplayerChatEnabledKey, enabled);
	}
	
	public void setKeyValueStore(AppKeyValueStore keyValueStore) {
		this.keyValueStore = keyValueStore;
	}
	
	public void setNotificationCenter(NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}
	
	public void setMultiplayerState(MultiplayerState multiplayerState) {
		this.multiplayerState = multiplayerState;
	}
	
	public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
		this.multiplayerController = multiplayerController;
	}
	
	public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
		this.multiplayerUIDelegate = multiplayerUIDelegate;
	}
	
	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	public List<String> getRecentMessages() {
		// Returns the stored list itself, not a copy.
		return recentMessages;
	}
}
