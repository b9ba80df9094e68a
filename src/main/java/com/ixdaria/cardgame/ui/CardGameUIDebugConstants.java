package com.ixdaria.cardgame.ui;

/**
 * Debug switches of the card game screens, static and non-final like CardGameDebugConstants. All
 * are off by default.
 */
public class CardGameUIDebugConstants {
    /** Adds VIPPurchaseActivity's options menu for switching between its layout styles. */
    public static boolean ShowVIPPurchaseStyleSwitcher = false;

    /** A positive number of days replaces the free trial that the store reports for the VIP offering. */
    public static int ForceVIPFreeTrialDays = 0;
}
