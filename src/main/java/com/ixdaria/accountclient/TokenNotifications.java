package com.ixdaria.accountclient;

/**
 * Names of notifications posted through NotificationCenter for token data.
 */
public class TokenNotifications {
    // TokenDataDidUpdateNotification
    // sent when user token info downloaded from server
    public static final String TokenDataDidUpdateNotification = "TokenDataDidUpdateNotification";

}
