// Stand-in for Fyber (Digital Turbine) Marketplace's InneractiveAdManager: initialisation and the
// privacy and sound settings are accepted and not used.
package com.fyber.inneractive.sdk.external;

import android.content.Context;

public class InneractiveAdManager {
    private InneractiveAdManager() {
    }

    public static void initialize(Context context, String appId) {
    }

    public static void setMuteVideo(boolean muted) {
    }

    public static void setUSPrivacyString(String privacyString) {
    }

    public static void setGdprConsent(boolean consent) {
    }
}
