package com.ixdaria.cardgame.ui.notifications;

/**
 * Names of the Notifications used by the card game UI. Other components can register to receive these Notifications.
 */
public class CardGameUINotifications {
    
    /**
     * Each constant's value equals its own name, so observers can register with either the
     * constant or the same literal string.
     */
    public static final String GameplayDidPause = "GameplayDidPause";

    public static final String GameplayDidStart = "GameplayDidStart";

    public static final String AutoplayStarted = "AutoplayStarted";

    public static final String AutoplayEnded = "AutoplayEnded";
    
    public static final String AdsWereDeactivated = "AdsWereDeactivated";
    
    public static final String AdsWereActivated = "AdsWereActivated";
    
}
