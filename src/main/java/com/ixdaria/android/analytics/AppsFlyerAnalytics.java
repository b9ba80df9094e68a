/*
 * Sends events and ad revenue to AppsFlyer through static methods, separately from the Analytics
 * interface. Each call first returns early when the user is in the EEA, then checks on/off flags
 * in the app config. The config and the Application are looked up lazily from the dependency
 * injector on first use and cached in static fields. The flag defaults are registered at that
 * first config lookup.
 */
package com.ixdaria.android.analytics;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppsFlyerAnalytics {

    private static final Logger logger = LoggerFactory.getLogger("AppsFlyerAnalytics");

    private static Application application;
    private static AppConfig appConfig;

    private static final String AppsFlyerEventLoggingActiveKey = "AppsFlyerEventLoggingActive";
    private static final String AppsFlyerAdViewClickEventLoggingActiveKey = "AppsFlyerAdViewClickEventLoggingActive";
    private static final String AppsFlyerAdRevenueLoggingActiveKey = "AppsFlyerAdRevenueLoggingActive";

    /**
     * Event names that also need the ad view/click flag, on top of the general event flag.
     */
    private static final List<String> AdViewClickEventNames = new ArrayList<String>() {{
        add("af_ad_view");
        add("af_ad_click");
    }};

    /**
     * Example: "af_ad_click" is sent only when the user is outside the EEA and both the event flag
     * and the ad view/click flag are true; any other name needs only the EEA check and the event
     * flag.
     */
    public static void trackEvent(String name, Map<String, Object> params) {
        if (!isAppsFlyerActive()) {
            return;
        }
        if (!isFlagActive(AppsFlyerEventLoggingActiveKey, true)) {
            return;
        }
        if (AdViewClickEventNames.contains(name) && !isFlagActive(AppsFlyerAdViewClickEventLoggingActiveKey, true)) {
            return;
        }

        AppsFlyerLib.getInstance().logEvent(getApplication(), name, params);
        logger.debug("AppsFlyer.event({}) -> {}", name, params);
    }

    /**
     * Reports revenue under AppLovin MAX mediation in US dollars, with the ad type as the only
     * extra parameter.
     */
    public static void trackAdRevenue(String adType, String adUnitName, Double value) {
        if (!isAppsFlyerActive()) {
            return;
        }
        if (!isFlagActive(AppsFlyerAdRevenueLoggingActiveKey, true)) {
            return;
        }

        Map<String, String> additionalParameters = new HashMap<String, String>();
        additionalParameters.put("ad_type", adType);
        AppsFlyerAdRevenue.logAdRevenue(adUnitName,
                MediationNetwork.applovinmax,
                Currency.getInstance(Locale.US),
                value,
                additionalParameters);
        logger.debug("AppsFlyer.adRevenue({}, {}, {})", adType, adUnitName, value);
    }

    private static boolean isAppsFlyerActive() {
        return !AndroidUtils.isUserInEEA();
    }

    /**
     * The first call runs setupAppConfig, so the flag defaults of true are registered before any
     * flag is read.
     */
    private static boolean isFlagActive(String flag, boolean defaultValue) {
        if (appConfig == null) {
            setupAppConfig();
        }

        return appConfig.getBoolean(flag);
    }

    private static void setupAppConfig() {
        appConfig = (AppConfig) DependencyInjector.getObjectWithGlobalId("AppConfig");
        appConfig.registerDefaultValue(AppsFlyerEventLoggingActiveKey, true);
        appConfig.registerDefaultValue(AppsFlyerAdViewClickEventLoggingActiveKey, true);
        appConfig.registerDefaultValue(AppsFlyerAdRevenueLoggingActiveKey, true);
    }

    /**
     * Looked up once from the injector under "Application" and reused by every later event.
     */
    private static Application getApplication() {
        if (application == null) {
            application = (Application) DependencyInjector.getObjectWithGlobalId("Application");
        }

        return application;
    }
}
