// Stand-in for Firebase Analytics: events, user properties and consent are accepted and dropped.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

/**
 * Turning collection off or denying consent changes nothing here, because no event is ever stored
 * or sent.
 */
public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
    }

    public void setUserProperty(String name, String value) {
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }

    public enum ConsentType {
        AD_STORAGE,
        ANALYTICS_STORAGE
    }

    public enum ConsentStatus {
        GRANTED,
        DENIED
    }
}
