/*
 * Checks AppConfig's lookups and refreshes with downloads handled by ConfigServer, a NetworkUtils
 * subclass that records each requested URL and answers with a preset body or a connection error.
 * Each test sets the answer, calls refresh with a callback that records true or false, then idles
 * the main looper so the posted reply is delivered before it asserts. Observers record the update
 * and failure notifications by name, so a test can check both the callback and the broadcast.
 * Lookups prefer the key with this version's suffix over the plain server key over a registered
 * default, and maps are merged across all three.
 */
package com.ixdaria.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.NoConnectionError;
import com.galroren.json.JsonObject;
import com.ixdaria.android.AstarApplication;
import com.ixdaria.android.MapMergers;
import com.ixdaria.android.ads.FullscreenAdConfiguration;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.android.util.RawResourceReader;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The application's AppConfig: defaults registered by the code, the config server's answer, values
 * for this app version (versionName 1.0), maps merged across the three, and refreshes that fail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class AppConfigTest {

    /**
     * Stands in for the config server, which does not exist here: every download gets the answer
     * set (or a connection error when it is null), delivered on the main looper as Volley delivers.
     * Registered as "NetworkUtils", so AppConfig is injected with it.
     */
    public static class ConfigServer extends NetworkUtils {
        /**
         * Every URL asked for, in order; tests count these to tell whether a call actually
         * downloaded.
         */
        final List<String> requestedUrls = new ArrayList<>();
        /**
         * Body for the next downloads; null makes them fail with NoConnectionError instead.
         */
        String answer;

        @Override
        public void downloadUtf8StringFromUrl(final String url, Map<String, String> parameters, boolean post, final Utf8CompletionHandler handler) {
            requestedUrls.add(url);
            // Captured at request time, so the delivery uses the answer in force when the download
            // was asked for, even if a test changes answer before the looper runs.
            final String body = answer;
            // Posting instead of calling the handler directly keeps delivery asynchronous: nothing
            // reaches AppConfig until the test idles the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (body != null) {
                        handler.onSuccess(body);
                    } else {
                        handler.onFailure(url, new NoConnectionError());
                    }
                }
            });
        }
    }

    private AppConfig appConfig;
    private ConfigServer server;
    private final List<String> posted = new ArrayList<>();
    private final List<Boolean> completions = new ArrayList<>();

    @Before
    public void setUp() {
        appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        server = new ConfigServer();

        NotificationCenter notificationCenter = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
        notificationCenter.addObserver(n -> posted.add(n.getName()), "AppConfigDidUpdateNotification");
        notificationCenter.addObserver(n -> posted.add(n.getName()), "AppConfigDidFailToUpdateNotification");
    }

    @After
    public void resetInjector() {
        // Drops the injector's singletons, including this AppConfig and the observers added in
        // setUp, so each test starts from defaults.
        DependencyInjector.reset();
    }

    /**
     * Sets the answer, starts a refresh whose callback appends its result to completions, and
     * idles the main looper so the reply and the notification have landed before it returns.
     */
    private void refresh(String answer) {
        server.answer = answer;
        appConfig.refresh(completions::add);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshTakesTheServersConfigAndTellsObservers() {
        refresh("{\"AdProvider\": \"admob\", \"GameDidEndBackToMenuDelay\": 250}");

        // A single request per refresh, with the app's versionName 1.0 passed as the appversion
        // query parameter.
        assertEquals(Collections.singletonList(
                "https://config-v2.appconfig.example/client-configs/production/hearts/android/config.json?appversion=1.0"),
                server.requestedUrls);
        assertEquals(Collections.singletonList(true), completions);
        assertEquals(Collections.singletonList("AppConfigDidUpdateNotification"), posted);
        assertEquals("admob", appConfig.getString("AdProvider"));
        assertEquals(250, appConfig.getInteger("GameDidEndBackToMenuDelay"));
        // One successful refresh sets both the initialized flag and the initial-refresh-completed
        // flag.
        assertTrue(appConfig.isInitialized());
        assertTrue(appConfig.isInitialRefreshCompleted());
    }

    @Test
    public void thisVersionsValueBeatsTheServersWhichBeatsTheDefault() {
        appConfig.registerDefaultValue("GameDidEndBackToMenuDelay", 500);
        assertEquals(500, appConfig.getInteger("GameDidEndBackToMenuDelay"));
        // Registered by AppConfig itself.
        assertEquals(3600, appConfig.getInteger("AppConfigRefreshSeconds"));

        // Traced: GameDidEndBackToMenuDelay has default 500, server 300 and a _1.0 value of 100,
        // so 100 wins; AdProvider_0.9 belongs to another version and is ignored, so the plain
        // "admob" stands.
        refresh("{\"GameDidEndBackToMenuDelay\": 300, \"GameDidEndBackToMenuDelay_1.0\": 100,"
                + " \"AdProvider\": \"admob\", \"AdProvider_0.9\": \"mopub\"}");
        assertEquals(100, appConfig.getInteger("GameDidEndBackToMenuDelay"));
        assertEquals("admob", appConfig.getString("AdProvider"));

        // A later answer replaces the earlier one: what the server no longer sends falls back to
        // the default.
        refresh("{\"AdProvider\": \"max\"}");
        assertEquals(500, appConfig.getInteger("GameDidEndBackToMenuDelay"));
        assertEquals("max", appConfig.getString("AdProvider"));
    }

    @Test
    public void mapsMergeThisVersionsTheServersAndTheDefaultValues() {
        // The built-in ad settings, registered as AdManagementUtil registers them.
        String defaultAdConfig = RawResourceReader.readTextFileFromRawResource(RuntimeEnvironment.getApplication(), R.raw.default_ad_config);
        // ViewabilityEnabled in the expected map comes only from this default, since neither
        // server key sends it.
        appConfig.registerDefaultValue("AdsV3", new JsonObject(defaultAdConfig).toMap());

        // Server AdsV3 sets PreloadTricksCount 3 and AllowedRequestTypes [EndOfTrick]; the 1.0
        // override replaces AllowedRequestTypes with [EndOfGame] and leaves PreloadTricksCount
        // alone, so nested maps merge key by key while a list is replaced whole, not appended.
        refresh("{\"AdsV3\": {\"Fullscreen\": {\"PreloadTricksCount\": 3, \"AllowedRequestTypes\": [\"EndOfTrick\"]},"
                + " \"Banner\": {\"Provider\": \"admob\"}},"
                + " \"AdsV3_1.0\": {\"Fullscreen\": {\"AllowedRequestTypes\": [\"EndOfGame\"]}}}");

        Map<String, Object> fullscreen = new HashMap<>();
        fullscreen.put("AllowedRequestTypes", Arrays.asList("EndOfGame"));
        fullscreen.put("PreloadTricksCount", 3);
        Map<String, Object> expected = new HashMap<>();
        expected.put("Fullscreen", fullscreen);
        expected.put("Banner", Collections.singletonMap("Provider", "admob"));
        expected.put("ViewabilityEnabled", true);
        // With AllInclusiveMapMerger every key from the three layers is kept, and for the same key
        // the version value beats the server value, which beats the default.
        assertEquals(expected, appConfig.getMap("AdsV3", MapMergers.AllInclusiveMapMerger));

        // The fullscreen ad settings are read from the merged map.
        FullscreenAdConfiguration fullscreenAdConfiguration = new FullscreenAdConfiguration();
        assertEquals(Arrays.asList("EndOfGame"), fullscreenAdConfiguration.getAllowedRequestTypes());
        assertEquals(3, fullscreenAdConfiguration.getPreloadTricksCount());
    }

    @Test
    public void aFailedRefreshKeepsTheLastConfigAndSaysSo() {
        refresh("{\"AdProvider\": \"admob\"}");
        // Clears the first refresh's records so the assertions below see only the failing one.
        completions.clear();
        posted.clear();

        // A null answer makes ConfigServer report NoConnectionError.
        refresh(null);

        assertEquals(Collections.singletonList(false), completions);
        assertEquals(Collections.singletonList("AppConfigDidFailToUpdateNotification"), posted);
        // After the failure the earlier answer's "admob" is still read rather than the defaults,
        // and the initial-refresh flag stays set.
        assertEquals("admob", appConfig.getString("AdProvider"));
        assertTrue(appConfig.isInitialRefreshCompleted());
    }

    @Test
    public void refreshIfNeededDownloadsOnlyWhenTheConfigIsOlderThanItsRefreshPeriod() {
        // The first call downloads because nothing has been fetched yet; this answer sets a period
        // of one hour.
        server.answer = "{\"AppConfigRefreshSeconds\": 3600}";
        appConfig.refreshIfNeeded(completions::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.requestedUrls.size());

        // Within the hour: no download, and the caller still hears success.
        appConfig.refreshIfNeeded(completions::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.requestedUrls.size());
        assertEquals(Arrays.asList(true, true), completions);

        // A period of 0 from the server makes every call download.
        refresh("{\"AppConfigRefreshSeconds\": 0}");
        appConfig.refreshIfNeeded(completions::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, server.requestedUrls.size());
        // Every callback reported success, whether it downloaded or skipped.
        assertFalse(completions.contains(false));
    }
}
