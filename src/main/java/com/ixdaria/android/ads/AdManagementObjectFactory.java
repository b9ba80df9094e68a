package com.ixdaria.android.ads;

import com.ixdaria.android.ads.providers.networks.AdMobAdProviderUtils;
import com.ixdaria.dependencies.DependencyInjector;

/**
 * Creates the ad objects that the ad providers request. Runs after AndroidObjectFactory, whose
 * AppConfig, NotificationCenter, DebugDataHelper and OneTimeActionHelper the AdTracker uses in its
 * constructor.
 */
public class AdManagementObjectFactory {

    public static void createObjects() {
        // One tracker under both ids: the AdMob and MoPub providers ask for "AdTracker", the Max
        // providers for the AdNetworkTracker interface.
        AdTracker adTracker = new AdTracker();
        DependencyInjector.registerObject(adTracker, "AdTracker");
        DependencyInjector.registerObject(adTracker, "AdNetworkTracker");

        // Registers itself.
        new AdMobAdProviderUtils();
    }
}
