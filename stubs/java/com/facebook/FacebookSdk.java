// Stand-in for the Facebook SDK (core): the SDK settings are accepted and dropped; nothing is sent.
package com.facebook;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void setAutoInitEnabled(boolean enabled) {
    }

    public static void fullyInitialize() {
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
    }
}
