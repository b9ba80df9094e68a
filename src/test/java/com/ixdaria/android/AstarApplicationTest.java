/*
 * Checks what AstarApplication.onCreate leaves in DependencyInjector: the application and its
 * context under their global ids, the AssetManager by class, and 24 services, each under its id as
 * an instance of the expected class. The second test follows two of those services to their
 * storage. It shows that KeyValueStore writes to the default SharedPreferences and DebugDataHelper
 * writes to a separate "DebugData" file, with no key crossing over. Robolectric runs onCreate for
 * each test, and the reset afterwards means each test sees only its own application's
 * registrations.
 */
package com.ixdaria.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import androidx.preference.PreferenceManager;

import com.galroren.exception.DelegatingExceptionHandler;
import com.galroren.scheduling.BasicScheduler;
import com.galroren.util.SystemTimeSource;
import com.ixdaria.android.analytics.DelegatingAnalytics;
import com.ixdaria.android.api.ApiClient;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.google.FirebaseCloudMessagingUtil;
import com.ixdaria.android.google.GoogleApiClientManager;
import com.ixdaria.android.location.GeoLocationService;
import com.ixdaria.android.notification.AndroidNotificationCenter;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.android.ui.marqueealert.MarqueeAlertManager;
import com.ixdaria.android.ui.notificationbanner.NotificationBannerManager;
import com.ixdaria.android.util.CrashReporter;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.android.util.OneTimeActionHelper;
import com.ixdaria.android.util.ReachabilityChecker;
import com.ixdaria.android.view.AstarActivityMonitor;
import com.ixdaria.cardgame.ui.reveal.RevealMessageManager;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The application start: AstarApplication.onCreate (run by Robolectric before each test) registers
 * the context and builds the object graph through AndroidObjectFactory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class AstarApplicationTest {

    @After
    public void resetInjector() {
        // The injector is process-wide; the next test's application registers everything again.
        DependencyInjector.reset();
    }

    @Test
    public void onCreateRegistersEveryApplicationObject() {
        // The cast holds only because @Config names AstarApplication as the application class.
        AstarApplication application = (AstarApplication) RuntimeEnvironment.getApplication();

        assertSame(application, DependencyInjector.getObjectWithGlobalId("Application"));
        // The same application context is registered under two ids, so a lookup by either id
        // returns one object.
        assertSame(application.getApplicationContext(), DependencyInjector.getObjectWithGlobalId("AndroidAppContext"));
        assertSame(application.getApplicationContext(), DependencyInjector.getObjectWithGlobalId("AndroidContext"));
        // The AssetManager is looked up by class rather than by a global id.
        assertSame(application.getAssets(), DependencyInjector.getObjectWithClass(AssetManager.class));

        // A LinkedHashMap keeps the insertion order, and the loop stops at the first failed
        // assertion, so a failure names the first bad entry in the order listed.
        Map<String, Class<?>> expected = new LinkedHashMap<>();
        expected.put("TimeSource", SystemTimeSource.class);
        expected.put("ExceptionHandler", DelegatingExceptionHandler.class);
        expected.put("NotificationCenter", AndroidNotificationCenter.class);
        expected.put("AppConfig", AppConfig.class);
        expected.put("KeyValueStore", SharedPreferencesAppKeyValueStore.class);
        expected.put("Scheduler", BasicScheduler.class);
        expected.put("GeoLocationService", GeoLocationService.class);
        expected.put("Analytics", DelegatingAnalytics.class);
        // Fully qualified here rather than imported.
        expected.put("GoogleFirebaseAnalytics", com.google.firebase.analytics.FirebaseAnalytics.class);
        expected.put("GoogleApiClientManager", GoogleApiClientManager.class);
        expected.put("FirebaseCloudMessagingUtil", FirebaseCloudMessagingUtil.class);
        expected.put("AssetHelper", AssetHelper.class);
        expected.put("AssetLoader", AssetLoader.class);
        expected.put("RevealMessageManager", RevealMessageManager.class);
        expected.put("MarqueeAlertManager", MarqueeAlertManager.class);
        expected.put("ApiClient", ApiClient.class);
        expected.put("DebugDataHelper", DebugDataHelper.class);
        expected.put("CrashReporter", CrashReporter.class);
        expected.put("NetworkUtils", NetworkUtils.class);
        expected.put("ReachabilityChecker", ReachabilityChecker.class);
        expected.put("AstarActivityMonitor", AstarActivityMonitor.class);
        expected.put("OneTimeActionHelper", OneTimeActionHelper.class);
        expected.put("NotificationBannerManager", NotificationBannerManager.class);
        expected.put("SubscriptionManager", SubscriptionManager.class);

        // isInstance, not class equality, so a subclass of the expected type also passes.
        for (Map.Entry<String, Class<?>> entry : expected.entrySet()) {
            Object registered = DependencyInjector.getObjectWithGlobalId(entry.getKey());
            assertNotNull(entry.getKey() + " is not registered", registered);
            assertTrue(entry.getKey() + " is a " + registered.getClass().getName(),
                    entry.getValue().isInstance(registered));
        }
    }

    @Test
    public void settingsGoToTheDefaultPreferencesAndDebugDataToItsOwnFile() {
        Context context = RuntimeEnvironment.getApplication();
        // Both files are opened through the application the registered objects were built with, so
        // the test reads exactly what they wrote.
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences debugPreferences = context.getSharedPreferences("DebugData", Context.MODE_PRIVATE);

        // The preference screens read the default file, so the app's store must write there.
        AppKeyValueStore keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        keyValueStore.setBoolean("ASSoundEffectsOnKey", false);
        assertTrue(defaultPreferences.contains("ASSoundEffectsOnKey"));
        // The default of true makes this check meaningful: only a stored false can make it return
        // false.
        assertFalse(defaultPreferences.getBoolean("ASSoundEffectsOnKey", true));

        // Debug data is kept apart from the settings.
        DebugDataHelper debugDataHelper = DependencyInjector.getObjectWithGlobalId("DebugDataHelper");
        // The stored key joins the first two arguments with a dot, "AdTracker.Events", as the read
        // below shows.
        debugDataHelper.append("AdTracker", "Events", "#001 AdLoaded", 10);
        assertTrue(debugPreferences.getString("AdTracker.Events", "").contains("#001 AdLoaded"));
        // Both directions are checked: the debug key must be absent from the default file, and the
        // settings key from the debug file.
        assertFalse(defaultPreferences.contains("AdTracker.Events"));
        assertFalse(debugPreferences.contains("ASSoundEffectsOnKey"));
    }
}
