/*
 * Loads and shows AppLovin Max interstitials for a host activity, optionally first sending one
 * Amazon bid request whose result is handed to Max as a local extra parameter. requestFullscreenAd
 * builds a new interstitial with this object as its listener, then either starts the Amazon bid or
 * loads Max directly. showFullscreenAd displays the interstitial if it is ready. The Max callbacks
 * pass load outcomes to the request delegate and show or dismiss events to the fullscreen
 * delegate, and they report loads, impressions and clicks to the network tracker, Firebase and
 * AppsFlyer. Config flags, given defaults in the constructor, gate Amazon, video bids and Firebase
 * events.
 */
package com.ixdaria.android.ads.providers.networks;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.AdNetworkTracker;
import com.ixdaria.android.ads.FullscreenAdConfiguration;
import com.ixdaria.android.ads.FullscreenAdDelegate;
import com.ixdaria.android.ads.FullscreenAdRequestDelegate;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.providers.FullscreenAdProvider;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.location.GeoLocationService;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galroren.exception.ExceptionHandler;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fullscreen ad provider backed by AppLovin Max.
 */
public class MaxFullscreenAdProvider implements FullscreenAdProvider, MaxAdListener {
    private final static Logger logger = LoggerFactory.getLogger("MaxFullscreenAdProvider");

    /**
     * Receives show and dismiss events; every delegate call is null-checked, so either delegate
     * may be null.
     */
    private FullscreenAdDelegate fullscreenAdDelegate;
    private FullscreenAdRequestDelegate fullscreenAdRequestDelegate;

    private ExceptionHandler exceptionHandler;

    private AppConfig appConfig;

    /**
     * Config keys read through appConfig; the constructor gives each a default of true.
     */
    private static final String AstarImpressionDuplicateEventsEnabled = "Max.Fullscreen.AstarImpressionDuplicateEventsEnabled";
    private static final String FirebaseImpressionTrackingEnabled = "Max.Fullscreen.FirebaseImpressionTrackingEnabled";
    private static final String AmazonEnabled = "AmazonMaxBannerEnabled_v2";
    private static final String AmazonVideoEnabled = "AmazonMaxFullscreenVideoEnabled";

    /**
     * Worked out once in the constructor, so config changes made later do not switch Amazon on or
     * off for this instance.
     */
    private boolean amazonEnabled = false;
    private boolean amazonVideoEnabled = false;
    /**
     * Stays true until the first Amazon callback arrives; from then on requestFullscreenAd skips
     * Amazon and loads Max directly.
     */
    private boolean firstAmazonAd = true;
    private DTBAdSize amazonSize = null;
    /**
     * A single request object reused for every Amazon bid this provider makes.
     */
    private final DTBAdRequest amazonAdLoader = new DTBAdRequest();

    private FirebaseAnalytics firebaseAnalytics;

    private MaxInterstitialAd interstitialAd;

    public MaxFullscreenAdProvider(FullscreenAdRequestDelegate fullscreenAdRequestDelegate, FullscreenAdDelegate fullscreenAdDelegate) {
        // The injected fields are read further down in this constructor, so these requests must
        // come before any appConfig use.
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "GoogleFirebaseAnalytics", "firebaseAnalytics");

        this.fullscreenAdRequestDelegate = fullscreenAdRequestDelegate;
        this.fullscreenAdDelegate = fullscreenAdDelegate;

        appConfig.registerDefaultValue(FirebaseImpressionTrackingEnabled, true);
        appConfig.registerDefaultValue(AstarImpressionDuplicateEventsEnabled, true);

        appConfig.registerDefaultValue(AmazonEnabled, true);
        appConfig.registerDefaultValue(AmazonVideoEnabled, true);

        GeoLocationService geoLocationService = (GeoLocationService)DependencyInjector.getObjectWithClass(GeoLocationService.class);
        // Amazon is used only if the flag is on and the geolocation service does not report a
        // European Economic Area user.
        this.amazonEnabled = appConfig.getBoolean(AmazonEnabled) && !geoLocationService.isEuropeanEconomicAreaUser();
        this.amazonVideoEnabled = appConfig.getBoolean(AmazonVideoEnabled);
    }

    @Override
    public void requestFullscreenAd(FullscreenAdConfiguration configuration, Activity hostActivity) {
        // Based on device size choose an appropriate ad unit id.
        String adUnit = getAdUnitId(hostActivity.getResources(), configuration);

        // Each request replaces the previous interstitial, so showFullscreenAd and the Amazon
        // callbacks always act on the most recent one.
        interstitialAd = new MaxInterstitialAd(adUnit, hostActivity);
        interstitialAd.setListener(this);

        // While the first Amazon bid is pending, Max loading is deferred to the Amazon callback
        // rather than started here.
        if (amazonEnabled && firstAmazonAd) {
            configureAmazonAndLoad(hostActivity);
        } else {
            interstitialAd.loadAd();
        }
    }

    @Override
    public void showFullscreenAd(Activity hostActivity) {
        // A missing or unready ad is recorded to Crashlytics when it is active, then reported as
        // dismissed. The caller therefore still gets the same closing event it would get after a
        // shown ad.
        if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.showAd(hostActivity);
        } else {
            if (AndroidUtils.isCrashlyticsActive()) {
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Attempt to show fullscreen ad when not ready."));
            }
            if (fullscreenAdDelegate != null) {
                fullscreenAdDelegate.fullscreenAdWasDismissed();
            }
        }
    }

    /**
     * A TestAdUnitId entry in the debug properties overrides the resource ids. Otherwise the
     * tablet id is used when the screen fits a 728x90 banner, and the phone id when it does not.
     */
    private String getAdUnitId(Resources resources, FullscreenAdConfiguration configuration) {
        final String TestAdUnitIdKey = "TestAdUnitId";
        String adUnitId;

        // If there is a test ad unit id to use specified use it.
        if (configuration.getDebugProperties().containsKey(TestAdUnitIdKey)) {
            // The cast assumes the debug value is a String; any other type throws
            // ClassCastException here.
            adUnitId = (String)configuration.getDebugProperties().get(TestAdUnitIdKey);
            logger.info("Using test ad unit id: {}", adUnitId);
        } else {
            if (AdManagementUtil.screenCanAccommodate728x90()) {
                adUnitId = resources.getString(R.string.publisher_id_max_tablet_fullscreen);
            } else {
                adUnitId = resources.getString(R.string.publisher_id_max_phone_fullscreen);
            }
        }
        return adUnitId;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        logger.debug("Max.Interstitial: DidLoad");

        try {
            // Tracker failures are passed to the exception handler so that the request delegate
            // below is still told the ad loaded.
            AdNetworkTracker adNetworkTracker = (AdNetworkTracker)DependencyInjector.getObjectWithClass(AdNetworkTracker.class);
            adNetworkTracker.adDidLoadForMediator(ad.getNetworkName(), "max", "fullscreen", MaxUtils.buildNetworkData(ad));
        } catch (Throwable x) {
            exceptionHandler.handleException(x);
        }

        if (fullscreenAdRequestDelegate != null) {
            fullscreenAdRequestDelegate.onFullscreenAdLoaded();
        }
    }

    public void onAdDisplayed(MaxAd ad) {
        logger.debug("Max.Interstitial: DidShow");

        try {
            AdNetworkTracker adNetworkTracker = (AdNetworkTracker)DependencyInjector.getObjectWithClass(AdNetworkTracker.class);
            // The argument order differs from adDidLoadForMediator above, with the mediator "max"
            // first and the network name second.
            adNetworkTracker.adDidDisplay(
                    "max",
                    ad.getNetworkName(),
                    "fullscreen",
                    MaxUtils.buildNetworkData(ad));

            // Both Firebase events share the same params bundle and are sent only while
            // FirebaseImpressionTrackingEnabled is on. The second event also needs
            // AstarImpressionDuplicateEventsEnabled.
            if (appConfig.getBoolean(FirebaseImpressionTrackingEnabled)) {
                // Firebase ad impression tracking
                String network = ad.getNetworkName();
                // The network name is lower-cased only for the comparison. For example, "Google
                // AdMob" becomes "admob", while "AppLovin" is passed on unchanged.
                if (network.toLowerCase().equals("google admob") || network.toLowerCase().equals("admob")) {
                    network = "admob";
                }
                Bundle params = new Bundle();
                params.putString("ad_platform", "appLovin");    // All mediated ads are regarded under appLovin in this case.
                params.putString("ad_source", network);         // This is the mediated ad network that supplied this ad
                params.putString("ad_format", ad.getFormat().getLabel());
                params.putString("ad_unit_name", ad.getAdUnitId());
                // ad.getRevenue() is sent as the impression value and labelled USD.
                params.putDouble("value", ad.getRevenue());
                params.putString("currency", "USD");
                firebaseAnalytics.logEvent("ad_impression", params);

                if (appConfig.getBoolean(AstarImpressionDuplicateEventsEnabled)) {
                    // Also log an Astar specific copy of the impression event.
                    firebaseAnalytics.logEvent("astar_ad_impression", params);
                }
            }

            // AppsFlyer ad revenue tracking
            AppsFlyerAnalytics.trackAdRevenue(ad.getFormat().getLabel(), ad.getNetworkName(), ad.getRevenue());

            // AppsFlyer mediated ad impression tracking
            AppsFlyerAnalytics.trackEvent("af_ad_view", new HashMap<String, Object>() {{
                // Like the click event, this reports AppLovin as the network and the Max network
                // name as the mediated network.
                put("af_adrev_ad_type", ad.getFormat().getLabel());
                put("af_adrev_network_name", "AppLovin");
                put("af_adrev_mediated_network_name", ad.getNetworkName());
            }});

        } catch (Throwable x) {
            // Any failure in tracking or analytics is handled here, so fullscreenAdWillShow is
            // still delivered.
            exceptionHandler.handleException(x);
        }

        if (fullscreenAdDelegate != null) {
            fullscreenAdDelegate.fullscreenAdWillShow();
        }
    }

    /**
     * A normal close, a display failure and a show attempt on an unready ad all end in
     * fullscreenAdWasDismissed.
     */
    public void onAdHidden(MaxAd ad) {
        logger.debug("Max.Interstitial: DidClose");

        if (fullscreenAdDelegate != null) {
            fullscreenAdDelegate.fullscreenAdWasDismissed();
        }
    }

    /**
     * Clicks go only to AppsFlyer, outside any try block, and are not forwarded to either
     * delegate.
     */
    public void onAdClicked(MaxAd ad) {
        logger.debug("Max.Interstitial: Clicked");

        // AppsFlyer ad click tracking
        AppsFlyerAnalytics.trackEvent("af_ad_click", new HashMap<String, Object>() {{
            put("af_adrev_ad_type", ad.getFormat().getLabel());
            put("af_adrev_network_name", "AppLovin");
            put("af_adrev_mediated_network_name", ad.getNetworkName());
        }});
    }

    /**
     * The error details are neither logged nor forwarded; the delegate only learns that loading
     * failed.
     */
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        logger.debug("Max.Interstitial: DidFailToLoad");

        if (fullscreenAdRequestDelegate != null) {
            fullscreenAdRequestDelegate.onFullscreenAdFailedToLoad();
        }
    }

    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        logger.debug("Max.Interstitial: Fail Show - {}", error);

        if (fullscreenAdDelegate != null) {
            fullscreenAdDelegate.fullscreenAdWasDismissed();
        }
    }

    /**
     * Used by dependency injection.
     */
    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        // The constructor uses this handler through requestInjection, and onAdLoaded and
        // onAdDisplayed call it, so it must be set before those callbacks run.
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * Used by dependency injection.
     */
    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * Used by dependency injection.
     */
    public void setFirebaseAnalytics(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }

    /**
     * Amazon's response or error is attached to the current interstitial before it loads, so that
     * Max can use the bid. Both outcomes end in the same single loadAd call.
     */
    private void configureAmazonAndLoad(Activity hostActivity) {
        amazonSize = getAdSize(hostActivity.getResources());

        if (AndroidUtils.isRestrictedStateOptOutUser()) {
            // The privacy string is attached only for users that AndroidUtils marks as
            // restricted-state opt-outs.
            amazonAdLoader.putCustomTarget("us_privacy", AdManagementUtil.getSharedInstance().getIABCCPAPrivacyString());
        }

        amazonAdLoader.setSizes(amazonSize);

        amazonAdLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                // The callback reads the interstitialAd field when it runs, not the instance that
                // existed when the bid was sent.
                interstitialAd.setLocalExtraParameter("amazon_ad_error", adError);

                // The flag check means only the first Amazon callback triggers a Max load; a later
                // one only updates the extra parameter.
                if (firstAmazonAd) {
                    firstAmazonAd = false;
                    interstitialAd.loadAd();
                }
            }

            @Override
            public void onSuccess(DTBAdResponse adResponse) {
                // Pass the Amazon bid response on to the Max interstitial.
                interstitialAd.setLocalExtraParameter("amazon_ad_response", adResponse);

                // This mirrors onFailure: it sets the flag once and starts a single Max load.
                if (firstAmazonAd) {
                    firstAmazonAd = false;
                    interstitialAd.loadAd();
                }
            }
        });
    }

    /**
     * The choice depends on screen size and amazonVideoEnabled. A screen that fits 728x90 with
     * video disabled gets the static tablet interstitial slot. A smaller screen with video enabled
     * gets a 480x320 DTBVideo on the phone video slot.
     */
    private DTBAdSize getAdSize(Resources resources) {
        if (AdManagementUtil.screenCanAccommodate728x90() && !amazonVideoEnabled) {
            return new DTBAdSize.DTBInterstitialAdSize(resources.getString(R.string.publisher_id_amazon_tablet_fullscreen_static));
        } else if (!AdManagementUtil.screenCanAccommodate728x90() && !amazonVideoEnabled) {
            return new DTBAdSize.DTBInterstitialAdSize(resources.getString(R.string.publisher_id_amazon_phone_fullscreen_static));
        } else if (AdManagementUtil.screenCanAccommodate728x90() && amazonVideoEnabled) {
            // The video slots pass explicit sizes of 9999 by 9999 here and 480 by 320 for phones.
            return new DTBAdSize.DTBVideo(9999, 9999, resources.getString(R.string.publisher_id_amazon_tablet_fullscreen_video));
        } else if (!AdManagementUtil.screenCanAccommodate728x90() && amazonVideoEnabled) {
            return new DTBAdSize.DTBVideo(480, 320, resources.getString(R.string.publisher_id_amazon_phone_fullscreen_video));
        } else {
            return null;
        }
    }
}
