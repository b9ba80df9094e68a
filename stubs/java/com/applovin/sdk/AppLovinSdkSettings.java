// Stand-in for AppLovin's AppLovinSdkSettings: keeps the mute and verbose-logging switches.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean muted = false;

    private boolean verboseLogging = false;

    AppLovinSdkSettings() {
    }

    public void setMuted(boolean value) {
        muted = value;
    }

    public boolean isVerboseLoggingEnabled() {
        return verboseLogging;
    }

    public void setVerboseLogging(boolean value) {
        verboseLogging = value;
    }
}
