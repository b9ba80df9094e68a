// Stand-in for Amazon Publisher Services' AdRegistration: keeps the app key and the test-mode
// switch; the network, MRAID and logging settings are accepted and not used.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;

    private static String appKey;

    private static boolean testMode = false;

    private AdRegistration() {
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        AdRegistration.appKey = appKey;
        if (instance == null) {
            instance = new AdRegistration();
        }
        return instance;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo adNetworkInfo) {
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
    }

    public static void enableLogging(boolean enable) {
    }

    public static void enableLogging(boolean enable, DTBLogLevel logLevel) {
    }

    public static void enableTesting(boolean enable) {
        testMode = enable;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static String getAppKey() {
        return appKey;
    }
}
