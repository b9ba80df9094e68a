package com.ixdaria.android;

/**
 * Static, non-final flags, off by default, that can be switched at runtime to simulate a region.
 */
public class AndroidDebugConstants {

    /** Debug flag for simulating an EU user. */
    public static boolean EuropeUser = false;

    /** Debug flag for simulating a California user. */
    public static boolean CaliforniaUser = false;
}
