package com.ixdaria.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.ixdaria.android.AstarApplication;
import com.ixdaria.android.api.ApiClient;
import com.ixdaria.android.api.ApiType;
import com.ixdaria.android.util.SupportUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.stubs.servers.StandInServers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's config refresh against the config server stand-in: the app fetches config.json from the
 * config host its code names (over HTTPS, through the stand-ins' tunnel), and the keys reach their
 * readers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class AppConfigStandInServerTest {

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
    public void refreshLoadsTheStandInsConfigAndTellsObservers() throws Exception {
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        NotificationCenter notificationCenter = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
        final List<String> posted = new ArrayList<>();
        notificationCenter.addObserver(n -> posted.add(n.getName()), "AppConfigDidUpdateNotification");
        notificationCenter.addObserver(n -> posted.add(n.getName()), "AppConfigDidFailToUpdateNotification");

        // As the app's start does (CardGameApplication.onCreate).
        appConfig.refresh();
        runMainLooperUntil(() -> !posted.isEmpty());

        assertEquals(Collections.singletonList("AppConfigDidUpdateNotification"), posted);
        assertEquals("http://127.0.0.1:" + servers.getSupportApi().getPort(), SupportUtils.getSupportApiBaseUrl());
        ApiClient apiClient = DependencyInjector.getObjectWithGlobalId("ApiClient");
        assertEquals("http://127.0.0.1:" + servers.getAccountApi().getPort(), apiClient.getApiBaseUrl(ApiType.Multiplayer));
        assertEquals(Arrays.asList("com.ixdaria.hearts.25tokens", "com.ixdaria.hearts.100tokens", "com.ixdaria.hearts.500tokens"),
                appConfig.getObject("TokenAndroidProductIds"));
        assertTrue(appConfig.getBoolean("VIPPurchaseAvailable"));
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
