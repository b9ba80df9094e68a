// Stand-in for ironSource's IronSourceUtils: the SDK version.
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    private IronSourceUtils() {
    }

    public static String getSDKVersion() {
        return "0.0-stand-in";
    }
}
