/*
 * Holds the name under which the hearts-broken notification is posted.
 */
package com.ixdaria.cardgame.hearts;

public class HeartsNotifications {
    public static final String HeartsWasBrokenNotification = "HeartsWasBrokenNotification";
}
