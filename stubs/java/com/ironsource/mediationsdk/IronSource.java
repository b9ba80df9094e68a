// Stand-in for ironSource's IronSource: the privacy and user settings and the lifecycle calls are
// accepted and not used; with no interstitial listener set, loading and showing have no one to
// tell and do nothing.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    private IronSource() {
    }

    public static void setConsent(boolean consent) {
    }

    public static void setMetaData(String key, String value) {
    }

    public static void setUserId(String userId) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void loadInterstitial() {
    }

    public static void showInterstitial() {
    }
}
