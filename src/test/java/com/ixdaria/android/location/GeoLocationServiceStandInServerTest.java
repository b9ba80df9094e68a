package com.ixdaria.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.AstarApplication;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.stubs.servers.StandInServers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * After the first config update, GeoLocationService asks the support API stand-in where the user is
 * and stores the answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class GeoLocationServiceStandInServerTest {

    private StandInServers servers;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.ixdaria.hearts.lifecycle-process");
        servers = new StandInServers().start();
    }

    @After
    public void tearDown() {
        servers.stop();
        DependencyInjector.reset();
    }

    @Test
    public void storesCountryAndRegionAfterTheFirstConfigUpdate() throws Exception {
        servers.getSupportApi().setGeoLocation("US", "CA");
        GeoLocationService geoLocationService = DependencyInjector.getObjectWithGlobalId("GeoLocationService");
        AppKeyValueStore keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        assertEquals("-", geoLocationService.getCountryCode());

        appConfig.refresh();
        runMainLooperUntil(appConfig::isInitialRefreshCompleted);
        assertTrue(appConfig.isInitialized());

        // The service waits five seconds after the update before it asks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        runMainLooperUntil(() -> keyValueStore.getString("GeoLocationRegionKey") != null);

        assertEquals("US", keyValueStore.getString("GeoLocationCountryCodeKey"));
        assertEquals("CA", geoLocationService.getRegion());
        assertTrue(geoLocationService.isRestrictedStateUser());
        assertFalse(geoLocationService.isStateUser("NY"));
    }

    private static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for the stand-in servers", done.getAsBoolean());
    }
}
