package com.ixdaria.hearts;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixdaria.hearts";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 220;
    public static final String VERSION_NAME = "2026.19";
}
