package com.ixdaria.android;

/**
 * Static, non-final flags, off by default, that can be switched at runtime to simulate a region.
 */
public class AndroidDebugConstants {

    /** Debug flag for simulating an EU user. */
    public static boolean EuropeUser = false;

    /** Debug flag for simulating a California user. */
    public static boolean CaliforniaUser = false;

    /** Debug flag for showing the DebugHud as soon as it is created. */
    public static boolean ShowDebugHud = false;

    /** Debug flag for pretending to be a VIP member (AndroidUtils.isVIPUser). */
    public static boolean VIPUser = false;
}
