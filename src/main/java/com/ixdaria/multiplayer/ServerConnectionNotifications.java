/*
 * String constants for server-connection notifications and two user-info keys. Each value is
 * exactly its own field name, so a name read from a log or a map matches the identifier used in
 * code.
 */
package com.ixdaria.multiplayer;

public class ServerConnectionNotifications {

    public static final String ServerConnectionFailedNotification = "ServerConnectionFailedNotification";

    public static final String ConnectedToServerNotification = "ConnectedToServerNotification";

    public static final String ServerConnectionRefusedNotification = "ServerConnectionRefusedNotification";

    public static final String ServerConnectionWillAttemptReconnectNotification = "ServerConnectionWillAttemptReconnectNotification";

    public static final String UserInfoConnectionTypeKey = "UserInfoConnectionTypeKey";

    public static final String UserInfoUserInitiatedDisconnectKey = "UserInfoUserInitiatedDisconnectKey";
}
