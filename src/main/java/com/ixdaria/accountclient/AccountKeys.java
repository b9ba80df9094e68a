/*
 * Holds key names for account settings and the options for when friend notifications appear.
 */
package com.ixdaria.accountclient;

import com.ixdaria.json.IntEnumerable;

public class AccountKeys {

    public static final String AccountFriendNotificationsShownKey = "ASAccountFriendNotificationsShownKey";
    public static final String GDPRAccountConsentKey = "GDPRAccountConsentKey";

    /**
     * Each option carries a fixed integer, 0 to 3, through IntEnumerable, so its value does not
     * depend on declaration order.
     */
    public enum FriendNotificationsShown implements IntEnumerable {

        Always(0),
        InApp(1),
        InMultiplayer(2),
        Never(3);

        private final int intValue;

        FriendNotificationsShown(int intValue) {
            this.intValue = intValue;
        }

        public int intValue() {
            return intValue;
        }
    }
}
