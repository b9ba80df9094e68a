/*
 * Builds the app's shared services in one static call and registers the key ones with the
 * dependency injector under global names. The registration order matters: the exception handler,
 * key-value store, scheduler and analytics are registered before the services created after them,
 * which may request them by name. Most services are constructed with new and their references are
 * dropped; only the log watcher is kept, in a static field. An object registered as
 * "AndroidContext" must already exist, because it is read partway through.
 */
package com.ixdaria.android;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.ixdaria.android.analytics.DelegatingAnalytics;
import com.ixdaria.android.analytics.FirebaseAnalytics;
import com.ixdaria.android.analytics.LoggingAnalytics;
import com.ixdaria.android.api.ApiClient;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.config.DebugConfig;
import com.ixdaria.android.google.FirebaseCloudMessagingUtil;
import com.ixdaria.android.google.GoogleApiClientManager;
import com.ixdaria.android.location.GeoLocationService;
import com.ixdaria.android.notification.AndroidNotificationCenter;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.android.ui.marqueealert.MarqueeAlertManager;
import com.ixdaria.android.ui.notificationbanner.NotificationBannerManager;
import com.ixdaria.android.util.CrashReporter;
import com.ixdaria.android.util.CrashlyticsExceptionHandler;
import com.ixdaria.android.util.LogWatcher;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.android.util.OneTimeActionHelper;
import com.ixdaria.android.util.ReachabilityChecker;
import com.ixdaria.android.view.AstarActivityMonitor;
import com.ixdaria.cardgame.ui.reveal.RevealMessageManager;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.exception.DelegatingExceptionHandler;
import com.galroren.exception.LoggingExceptionHandler;
import com.galroren.scheduling.BasicScheduler;
import com.galroren.util.SystemTimeSource;

public class AndroidObjectFactory {

    public static void createObjects() {
        // Registered first, so every later object can look up the time source.
        DependencyInjector.registerObject(new SystemTimeSource(), "TimeSource");

        // Exceptions fan out to the logging handler and then the crash reporting handler, in the
        // order they are added.
        DelegatingExceptionHandler delegatingExceptionHandler = new DelegatingExceptionHandler();

        LoggingExceptionHandler loggingExceptionHandler = new LoggingExceptionHandler();
        delegatingExceptionHandler.addExceptionHandler(loggingExceptionHandler);

        CrashlyticsExceptionHandler firebaseExceptionHandler = new CrashlyticsExceptionHandler();
        delegatingExceptionHandler.addExceptionHandler(firebaseExceptionHandler);
        DependencyInjector.registerObject(delegatingExceptionHandler, "ExceptionHandler");

        // The notification center gets the exception handler injected, so it must come after that
        // handler is registered.
        DependencyInjector.requestInjection(new AndroidNotificationCenter(), "ExceptionHandler", "exceptionHandler");

        // Built from the client config URL; no reference to the config object is kept.
        new AppConfig(AndroidUtils.getClientConfigUrl());

        // The context must already be registered; the default shared preferences below are
        // obtained from it.
        Context context = (Context)DependencyInjector.getObjectWithGlobalId("AndroidContext");
        SharedPreferencesAppKeyValueStore keyValueStore = new SharedPreferencesAppKeyValueStore();
        keyValueStore.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context));
        // This app-wide store is backed by the default shared preferences.
        DependencyInjector.registerObject(keyValueStore, "KeyValueStore");

        BasicScheduler scheduler = new BasicScheduler();
        // Exceptions thrown by scheduled tasks go to the same delegating handler.
        scheduler.setExceptionHandler(delegatingExceptionHandler);
        DependencyInjector.registerObject(scheduler, "Scheduler");

        new GeoLocationService();

        // Analytics events fan out to a logging backend and a Firebase backend.
        DelegatingAnalytics analytics = new DelegatingAnalytics();
        analytics.addAnalytics(new LoggingAnalytics());
        analytics.addAnalytics(new FirebaseAnalytics());
        DependencyInjector.registerObject(analytics, "Analytics");

        new GoogleApiClientManager();

        new FirebaseCloudMessagingUtil();

        new AssetHelper();

        new AssetLoader();

        new RevealMessageManager();

        new MarqueeAlertManager();

        new ApiClient();

        // Separate store for debug data.
        SharedPreferencesAppKeyValueStore debugKeyValueStore = new SharedPreferencesAppKeyValueStore();
        // Debug values live in a separate private preferences file named "DebugData", kept apart
        // from the default store, and only the debug helper receives it.
        debugKeyValueStore.setSharedPreferences(context.getSharedPreferences("DebugData", Context.MODE_PRIVATE));
        DebugDataHelper debugDataHelper = new DebugDataHelper();
        debugDataHelper.setAppKeyValueStore(debugKeyValueStore);

        new CrashReporter();

        // Prep log watcher.
        LogWatcher = new LogWatcher();

        new NetworkUtils();

        new ReachabilityChecker();

        new AstarActivityMonitor();

        new OneTimeActionHelper();

        new NotificationBannerManager();

        new SubscriptionManager();

        // Called for its effect; the returned instance is discarded.
        DebugConfig.getInstance();
    }

    /**
     * The only object this factory holds onto; being static, it stays reachable for the life of
     * the class.
     */
    private static LogWatcher LogWatcher;
}
