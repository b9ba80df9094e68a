/*
 * Adapts the Analytics calls to Firebase Analytics, and at construction sets consent and a
 * Crashlytics user id. The constructor asks the dependency injector for its collaborators and
 * reads context, appConfig and keyValueStore right afterwards, so they must be injectable at that
 * point. Events pass a config flag check, get a normalized name and a Bundle built from string and
 * time-valued params, and are then logged. Errors become an "Error" event that carries an
 * "ErrorId" param.
 */
package com.ixdaria.android.analytics;

import android.content.Context;
import android.os.Bundle;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galroren.util.RandomUtil;

import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseAnalytics implements Analytics {
    public static final String FirebaseAnalyticsEventsActiveKey = "FirebaseAnalyticsEventsActive";

    public static final String FirebaseCrashlyticsUserIdKey = "FirebaseCrashlyticsUserIdKey";

    private static final Logger logger = LoggerFactory.getLogger("FirebaseAnalytics");

    private com.google.firebase.analytics.FirebaseAnalytics analytics;

    private AppKeyValueStore keyValueStore;
    private AppConfig appConfig;
    private Context context;

    public FirebaseAnalytics() {
        // Each request names a field that has a setter below; context, appConfig and keyValueStore
        // are used later in this constructor.
        DependencyInjector.requestInjection(this, "GoogleFirebaseAnalytics", "firebaseAnalytics");
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "AndroidContext", "context");
        // This local shadows the field, which is assigned only by setFirebaseAnalytics; the
        // instance is registered under the id requested for that field above.
        com.google.firebase.analytics.FirebaseAnalytics analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(context);

        DependencyInjector.registerObject(analytics, "GoogleFirebaseAnalytics");

        boolean allowsPersonalizedAds = AndroidUtils.allowsPersonalizedAds();

        // The same consent flag drives this user property and both consent types below.
        analytics.setUserProperty("allow_personalized_ads", allowsPersonalizedAds ? "true" : "false");

        Map<com.google.firebase.analytics.FirebaseAnalytics.ConsentType, com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(com.google.firebase.analytics.FirebaseAnalytics.ConsentType.class);
        consentSettings.put(com.google.firebase.analytics.FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
                allowsPersonalizedAds ? com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.GRANTED : com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.DENIED);
        consentSettings.put(com.google.firebase.analytics.FirebaseAnalytics.ConsentType.AD_STORAGE,
                allowsPersonalizedAds ? com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.GRANTED : com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.DENIED);

        analytics.setConsent(consentSettings);

        analytics.setAnalyticsCollectionEnabled(true);

        // Defaults to true, so events are logged unless the config turns the flag off.
        appConfig.registerDefaultValue(FirebaseAnalyticsEventsActiveKey, true);

        if (AndroidUtils.isCrashlyticsActive()) {
            // The id is generated once with SecureRandom and persisted, so every later
            // construction reuses the same Crashlytics user id.
            String userId = keyValueStore.getString(FirebaseCrashlyticsUserIdKey);
            if (userId == null) {
                userId = RandomUtil.randomUuid(new SecureRandom()).toString();
                keyValueStore.setString(FirebaseCrashlyticsUserIdKey, userId);
            }

            FirebaseCrashlytics.getInstance().setUserId(userId);
        }
    }

    /**
     * Drops every non-word character, then caps the length. Example: a 45-character result keeps
     * its last 39 characters behind a "Z", giving 40 characters; "_start" becomes "Z_start". The
     * underscore case can only hit short names, since shortened ones already start with "Z".
     */
    private String normalizeEventName(String eventName) {
        String newEventName = eventName.replaceAll("\\W", "");

        // keep only the last 39 characters of long names
        if (newEventName.length() > 39) {
            newEventName = "Z" + newEventName.substring(newEventName.length() - 39, newEventName.length());

            if (logger.isDebugEnabled()) {
                logger.debug("Event name '{}' being shortened for Firebase", eventName);
            }
        }

        if (newEventName.length() > 0 && newEventName.charAt(0) == '_') {
            // names starting with an underscore get a "Z" prefix
            newEventName = "Z" + newEventName;
        }

        return newEventName;
    }

    @Override
    public void trackEvent(String name, Map<String, Object> params) {
        // When the flag is false the event is dropped, not queued.
        if (appConfig.getBoolean(FirebaseAnalyticsEventsActiveKey)) {
            Bundle bundle = prepareParams(params);
            String eventName = normalizeEventName(name);
            analytics.logEvent(eventName, bundle);
        }
    }

    @Override
    public void cacheEvent(String name, Map<String, Object> params) {
        // Nothing is cached here: the event is logged right away through trackEvent.
        trackEvent(name, params);
    }

    @Override
    public void trackError(String errorId, Map<String, Object> details) {
        if (appConfig.getBoolean(FirebaseAnalyticsEventsActiveKey)) {
            // Copying leaves the caller's map unchanged when ErrorId is added; an "ErrorId"
            // already in details is overwritten.
            Map<String, Object> newDetails = new HashMap<String, Object>();
            if (details != null) {
                newDetails.putAll(details);
            }
            newDetails.put("ErrorId", errorId);

            // Use a generic "Error" event name
            trackEvent("Error", newDetails);
        }
    }

    @Override
    public void trackError(String errorId) {
        trackError(errorId, null);
    }

    @Override
    public void setUserProperty(String name, String value) {
        analytics.setUserProperty(name, value);
    }

    /**
     * Keeps only String values, and Number values whose keys end in "_ms" or "_sec"; other numbers
     * and types are dropped. Time values lose their suffix and are stored as strings bucketed by
     * AndroidUtils.groupingForValue.
     */
    private Bundle prepareParams(Map<String, Object> params) {
        if (params == null) {
            return new Bundle();
        } else {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (e.getValue() instanceof String) {
                    bundle.putString(e.getKey(), (String) e.getValue());
                } else if (e.getValue() instanceof Number) {
                    if (e.getKey().endsWith("_ms")) {
                        long value = ((Number) e.getValue()).longValue();
                        // The bucket step grows with the value: 1500 under "load_ms" gets key
                        // "load" and step 250, 20000 gets 2500, and 800 gets 100.
                        int grouping = value > 10000 ? 2500 : (value > 1000 ? 250 : 100);

                        bundle.putString(e.getKey().substring(0, e.getKey().length() - 3), AndroidUtils.groupingForValue(value, grouping));
                    } else if (e.getKey().endsWith("_sec")) {
                        long value = ((Number) e.getValue()).longValue();
                        // Seconds work the same way: 90 under "wait_sec" gets key "wait" and step
                        // 15, 300 gets 60, and 1800 gets 600.
                        int grouping = value > 1200 ? 600 : (value > 120 ? 60 : 15);

                        bundle.putString(e.getKey().substring(0, e.getKey().length() - 4), AndroidUtils.groupingForValue(value, grouping));
                    }
                }
            }
            return bundle;
        }
    }

    public void setFirebaseAnalytics(com.google.firebase.analytics.FirebaseAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
