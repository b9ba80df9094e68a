/*
 * Gathers the string names of multiplayer notifications and the keys for entries in their
 * user-info maps. Every constant's value is exactly its own identifier, so a name seen in a log
 * can be matched back to its constant directly. Each constant ending in Notification names an
 * event, and each ending in Key names a map entry.
 */
package com.ixdaria.multiplayer;

/**
 * Holds only static constants, so it is used without creating instances.
 */
public class Notifications {

	public static final String RemoteNotification = "RemoteNotification";
	public static final String ChatMessagesDidUpdateNotification = "ChatMessagesDidUpdateNotification";
	public static final String FoundFriendStatusesNotification = "FoundFriendStatusesNotification";
	
	/**
	 * General-purpose keys for the room, table, player, chat messages or error text attached to a
	 * notification.
	 */
	public static final String UserInfoRoomKey = "UserInfoRoomKey";
	public static final String UserInfoTableKey = "UserInfoTableKey";
	public static final String UserInfoPlayerKey = "UserInfoPlayerKey";
	public static final String UserInfoChatMessagesKey = "UserInfoChatMessagesKey";
	public static final String UserInfoErrorMessageKey = "UserInfoErrorMessageKey";
	
	/**
	 * Each listing update notification sits next to the ArrayKey constant that shares its name
	 * prefix.
	 */
	public static final String MultiplayerRoomsUpdatedNotification = "MultiplayerRoomsUpdatedNotification";
	public static final String MultiplayerRoomsUpdatedArrayKey = "MultiplayerRoomsUpdatedArrayKey";
	
	public static final String MultiplayerRoomTablesUpdatedNotification = "MultiplayerRoomTablesUpdatedNotification";
	public static final String MultiplayerRoomTablesUpdatedArrayKey = "MultiplayerRoomTablesUpdatedArrayKey";
	
	public static final String MultiplayerPoolsUpdatedNotification = "MultiplayerPoolsUpdatedNotification";
	public static final String MultiplayerPoolsUpdatedArrayKey = "MultiplayerPoolsUpdatedArrayKey";
	
	public static final String MultiplayerCurrentTableUpdatedNotification = "MultiplayerCurrentTableUpdatedNotification";
	
	/**
	 * Two separate disconnect events, one for another player dropping and one for the server
	 * connection.
	 */
	public static final String PlayerDidDisconnectNotification = "PlayerDidDisconnectNotification";
	public static final String ServerDidDisconnectNotification = "ServerDidDisconnectNotification";
	
	public static final String MultiplayerGamePlayersUpdatedNotification = "MultiplayerGamePlayersUpdatedNotification";
	
	public static final String EnterMultiplayerNotification = "EnterMultiplayerNotification";
	public static final String ExitMultiplayerNotification = "ExitMultiplayerNotification";
	
	public static final String MultiplayerTableJoinedNotification = "MultiplayerTableJoinedNotification";
	public static final String MultiplayerRoomJoinedNotification = "MultiplayerRoomJoinedNotification";
	
	/**
	 * The table UUID key is declared alongside the table-join failure notification; the pool-join
	 * failure notification has no key of its own here.
	 */
	public static final String MultiplayerTableJoinFailedNotification = "MultiplayerTableJoinFailedNotification";
	public static final String MultiplayerTableUuidUserInfoKey = "MultiplayerTableUuidUserInfoKey";
	public static final String MultiplayerPoolJoinFailedNotification = "MultiplayerPoolJoinFailedNotification";
	
	public static final String MultiplayerGameFailedToStartNotification = "MultiplayerGameFailedToStartNotification";

	/**
	 * The results notification is paired with PlayerResultsUpdatedKey.
	 */
	public static final String PlayerResultsUpdatedNotification = "PlayerResultsUpdatedNotification";
	public static final String PlayerResultsUpdatedKey = "PlayerResultsUpdatedKey";

	public static final String ExternalRemoteNotification = "ExternalRemoteNotification";
}
