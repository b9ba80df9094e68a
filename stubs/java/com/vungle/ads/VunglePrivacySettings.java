// Stand-in for Vungle's VunglePrivacySettings: the privacy flags are accepted and not used.
package com.vungle.ads;

public class VunglePrivacySettings {
    private VunglePrivacySettings() {
    }

    public static void setGDPRStatus(boolean optIn, String consentMessageVersion) {
    }

    public static void setCCPAStatus(boolean optIn) {
    }
}
