/*
 * Sets the local support API to answer US/CA, refreshes AppConfig and waits for the first refresh
 * to complete. It then advances the main looper clock five seconds for the service's delayed
 * request and waits until a region is stored. Finally it asserts the stored country, the region
 * the service reports and its state checks, after the country code read "-" before anything was
 * fetched.
 */
package com.ixdaria.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.stubs.servers.StandInServerTest;

import java.time.Duration;

import org.junit.Test;

/**
 * After the first config update, GeoLocationService asks the support API stand-in where the user is
 * and stores the answer.
 */
public class GeoLocationServiceStandInServerTest extends StandInServerTest {

    @Test
    public void storesCountryAndRegionAfterTheFirstConfigUpdate() throws Exception {
        servers.getSupportApi().setGeoLocation("US", "CA");
        GeoLocationService geoLocationService = DependencyInjector.getObjectWithGlobalId("GeoLocationService");
        AppKeyValueStore keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        assertEquals("-", geoLocationService.getCountryCode());

        appConfig.refresh();
        // refresh answers asynchronously, so the looper is pumped until the initial refresh has
        // completed.
        runMainLooperUntil(appConfig::isInitialRefreshCompleted);
        assertTrue(appConfig.isInitialized());

        // The service waits five seconds after the update before it asks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Waits on the region key only, then reads the country key, relying on both being stored
        // from the same answer.
        runMainLooperUntil(() -> keyValueStore.getString("GeoLocationRegionKey") != null);

        assertEquals("US", keyValueStore.getString("GeoLocationCountryCodeKey"));
        assertEquals("CA", geoLocationService.getRegion());
        // With CA stored as the region, the user counts as a restricted-state user and not as an
        // NY user.
        assertTrue(geoLocationService.isRestrictedStateUser());
        assertFalse(geoLocationService.isStateUser("NY"));
    }
}
