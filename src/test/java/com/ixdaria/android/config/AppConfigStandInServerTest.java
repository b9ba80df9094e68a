package com.ixdaria.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixdaria.android.api.ApiClient;
import com.ixdaria.android.api.ApiType;
import com.ixdaria.android.util.SupportUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.stubs.servers.StandInServerTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The app's config refresh against the config server stand-in: the app fetches config.json from the
 * config host its code names (over HTTPS, through the stand-ins' tunnel), and the keys reach their
 * readers.
 */
public class AppConfigStandInServerTest extends StandInServerTest {

    @Test
    public void refreshLoadsTheStandInsConfigAndTellsObservers() throws Exception {
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        NotificationCenter notificationCenter = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
        final List<String> posted = new ArrayList<>();
        // Both outcomes feed one list, so the wait below ends on either one, and the next
        // assertion then says which it was.
        notificationCenter.addObserver(n -> posted.add(n.getName()), "AppConfigDidUpdateNotification");
        notificationCenter.addObserver(n -> posted.add(n.getName()), "AppConfigDidFailToUpdateNotification");

        // As the app's start does (CardGameApplication.onCreate).
        appConfig.refresh();
        // refresh answers asynchronously, so the main looper is pumped until a notification has
        // been recorded.
        runMainLooperUntil(() -> !posted.isEmpty());

        assertEquals(Collections.singletonList("AppConfigDidUpdateNotification"), posted);
        // Base URLs are read after the update, so these values come from the served config, not
        // from built-in defaults.
        assertEquals("http://127.0.0.1:" + servers.getSupportApi().getPort(), SupportUtils.getSupportApiBaseUrl());
        ApiClient apiClient = DependencyInjector.getObjectWithGlobalId("ApiClient");
        assertEquals("http://127.0.0.1:" + servers.getAccountApi().getPort(), apiClient.getApiBaseUrl(ApiType.Multiplayer));
        assertEquals(Arrays.asList("com.ixdaria.hearts.25tokens", "com.ixdaria.hearts.100tokens", "com.ixdaria.hearts.500tokens"),
                appConfig.getObject("TokenAndroidProductIds"));
        assertTrue(appConfig.getBoolean("VIPPurchaseAvailable"));
    }
}
