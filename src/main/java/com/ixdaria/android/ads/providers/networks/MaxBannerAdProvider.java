/*
 * Builds an AppLovin MAX banner view sized for tablets (728x90) or phones (320x50), and can run an
 * Amazon banner request of the same size alongside it. It then passes MAX listener events on to
 * the app's banner delegates and analytics. The constructor gets its dependencies from
 * DependencyInjector and decides once whether Amazon is used. Because the provider is its own MAX
 * listener, load results go to the request delegate, while expand, collapse and display failures
 * go to the ad delegate. The Amazon callback stores its result on the current adView and starts at
 * most one extra load.
 */
package com.ixdaria.android.ads.providers.networks;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.AdNetworkTracker;
import com.ixdaria.android.ads.BannerAdConfiguration;
import com.ixdaria.android.ads.BannerAdDelegate;
import com.ixdaria.android.ads.BannerAdRequestDelegate;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.providers.BannerAdProvider;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.location.GeoLocationService;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galroren.exception.ExceptionHandler;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaxBannerAdProvider implements BannerAdProvider, MaxAdViewAdListener {
    private static final Logger logger = LoggerFactory.getLogger("MaxBannerAdProvider");
    /**
     * Keys read from AppConfig; the constructor registers a default of true for each one.
     */
    private static final String AmazonEnabled = "AmazonMaxBannerEnabled_v2";
    private static final String FirebaseImpressionTrackingEnabled = "Max.Banner.FirebaseImpressionTrackingEnabled";
    private static final String AstarImpressionDuplicateEventsEnabled = "Max.Banner.AstarImpressionDuplicateEventsEnabled";

    private MaxAdView adView;
    private Activity bannerActivity;
    private FrameLayout bannerParent = null;

    private ExceptionHandler exceptionHandler;
    private AppConfig appConfig;
    private FirebaseAnalytics firebaseAnalytics;
    private BannerAdRequestDelegate bannerAdRequestDelegate;
    private BannerAdDelegate bannerAdDelegate;
    private boolean amazonEnabled = false;
    /**
     * Cleared by whichever Amazon callback fires first, so only that first response starts an
     * extra loadAd.
     */
    private boolean firstAmazonAd = true;
    /**
     * Stays null until configureAmazon runs; once set, later builds skip the Amazon request for
     * this provider.
     */
    private DTBAdSize amazonSize = null;
    private final DTBAdRequest amazonAdLoader = new DTBAdRequest();

    public MaxBannerAdProvider(BannerAdRequestDelegate bannerAdRequestDelegate, BannerAdDelegate bannerAdDelegate) {
        // registerDefaultValue below uses appConfig straight away, so this injection must already
        // have set the field by then.
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "GoogleFirebaseAnalytics", "firebaseAnalytics");

        this.bannerAdRequestDelegate = bannerAdRequestDelegate;
        this.bannerAdDelegate = bannerAdDelegate;

        // The default is registered before getBoolean, so an unset key reads as true.
        this.appConfig.registerDefaultValue(AmazonEnabled, true);

        GeoLocationService locationService = (GeoLocationService) DependencyInjector.getObjectWithClass(GeoLocationService.class);
        boolean needsConsent = locationService.isEuropeanEconomicAreaUser();

        // Amazon is off for EEA users whatever the config says; this is decided once per instance,
        // so later config changes do not affect it.
        this.amazonEnabled = this.appConfig.getBoolean(AmazonEnabled) && !needsConsent;

        this.appConfig.registerDefaultValue(FirebaseImpressionTrackingEnabled, true);
        this.appConfig.registerDefaultValue(AstarImpressionDuplicateEventsEnabled, true);
    }

    @Override
    public View buildAndStartAutorefreshingAdView(final Activity activity, BannerAdConfiguration bannerAdConfiguration) {
        this.bannerActivity = activity;

        String adUnitId = getAdUnitId(activity.getResources(), bannerAdConfiguration);

        adView = new MaxAdView(adUnitId, this.bannerActivity);
        adView.setListener(this);

        int width;
        int height;

        // Tablet-sized banner where the screen fits it, phone banner otherwise.
        if (AdManagementUtil.screenCanAccommodate728x90()) {
            width = 728;
            height = 90;
        } else {
            width = 320;
            height = 50;
        }

        // Only the first build on this provider sends the Amazon request.
        if (this.amazonEnabled && this.amazonSize == null) {
            configureAmazon();
        }

        // LayoutParams takes raw pixels, so the 728x90 or 320x50 dp size is scaled by screen density.
        float density = activity.getResources().getDisplayMetrics().density;
        // For example, at density 2.0 a 320x50 banner becomes 640x100 pixels.
        adView.setLayoutParams(new FrameLayout.LayoutParams(Math.round(width * density), Math.round(height * density)));
        adView.setBackgroundColor(android.graphics.Color.BLACK);
        // This load does not wait for Amazon; when Amazon answers, its callback attaches the
        // result and calls loadAd again.
        adView.loadAd();

        return adView;
    }

    private void configureAmazon() {
        // Reads bannerActivity, so it can only run after buildAndStartAutorefreshingAdView has
        // assigned it.
        amazonSize = getAdSize(bannerActivity.getResources());

        if (AndroidUtils.isRestrictedStateOptOutUser()) {
            // The CCPA privacy string is attached as a custom target only for restricted-state
            // opt-out users.
            amazonAdLoader.putCustomTarget("us_privacy", AdManagementUtil.getSharedInstance().getIABCCPAPrivacyString());
        }

        amazonAdLoader.setSizes(amazonSize);
        amazonAdLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError e) {
                // The error is stored on the MAX view as a local extra parameter, so the next MAX
                // load can see the Amazon outcome.
                adView.setLocalExtraParameter("amazon_ad_error", e);
                if (firstAmazonAd) {
                    firstAmazonAd = false;
                    adView.loadAd();
                }
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                adView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                if (firstAmazonAd) {
                    firstAmazonAd = false;
                    adView.loadAd();
                }
            }
        });
    }

    @Override
    public void onAdDisposed(View banner) {
        // Only the current view is torn down; any other banner passed in is ignored. Clearing
        // adView turns later pause and resume calls into no-ops.
        if (banner == adView) {
            adView.setListener(null);
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public void pauseAdRefreshes() {
        logger.debug("pauseAdRefreshes");

        if (adView != null) {
            adView.stopAutoRefresh();
        }
    }

    @Override
    public void resumeAdRefreshes() {
        logger.debug("resumeAdRefreshes");

        if (adView != null) {
            adView.startAutoRefresh();
        }
    }

    private String getAdUnitId(Resources resources, BannerAdConfiguration bannerAdConfiguration) {
        String adUnitId;
        // A TestAdUnitId debug property overrides the resource ids; its value is cast to String.
        if (bannerAdConfiguration.getDebugProperties().containsKey("TestAdUnitId")) {
            adUnitId = (String) bannerAdConfiguration.getDebugProperties().get("TestAdUnitId");
            logger.info("Using test ad unit id: {}", adUnitId);
        } else if (AdManagementUtil.screenCanAccommodate728x90()) {
            adUnitId = resources.getString(R.string.publisher_id_max_tablet_728x90);
        } else {
            adUnitId = resources.getString(R.string.publisher_id_max_phone_320x50);
        }
        return adUnitId;
    }

    private DTBAdSize getAdSize(Resources resources) {
        // Uses the same screen check as the MAX view sizing, so the Amazon slot matches the MAX
        // banner size.
        if (AdManagementUtil.screenCanAccommodate728x90()) {
            return new DTBAdSize(728, 90, resources.getString(R.string.publisher_id_amazon_tablet_728x90));
        }
        return new DTBAdSize(320, 50, resources.getString(R.string.publisher_id_amazon_phone_320x50));
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        logger.debug("Max.Banner: Expanded");

        if (bannerAdDelegate != null) {
            bannerAdDelegate.bannerAdWillBecomeActive();
        }
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        logger.debug("Max.Banner: Collapsed");

        if (bannerAdDelegate != null) {
            bannerAdDelegate.bannerAdFinished();
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    @Override
    public void onAdHidden(MaxAd ad) {
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        logger.debug("Max.Banner: Ad loaded");

        // Catching every Throwable keeps a tracking failure from blocking the delegate
        // notification below.
        try {
            ((AdNetworkTracker) DependencyInjector.getObjectWithClass(AdNetworkTracker.class))
                    .adDidLoadForMediator(ad.getNetworkName(), "max", "banner", MaxUtils.buildNetworkData(ad));

            if (appConfig.getBoolean(FirebaseImpressionTrackingEnabled)) {
                String adSource = ad.getNetworkName();
                // Both admob spellings are matched case-insensitively and reported as "admob", so
                // "Google AdMob" becomes "admob"; other network names pass through unchanged.
                if (adSource.toLowerCase().equals("google admob") || adSource.toLowerCase().equals("admob")) {
                    adSource = "admob";
                }

                Bundle bundle = new Bundle();
                bundle.putString("ad_platform", "appLovin");
                bundle.putString("ad_source", adSource);
                bundle.putString("ad_format", ad.getFormat().getLabel());
                bundle.putString("ad_unit_name", ad.getAdUnitId());
                // The revenue MAX reports for this impression, labelled as USD by the currency
                // field below.
                bundle.putDouble("value", ad.getRevenue());
                bundle.putString("currency", "USD");

                firebaseAnalytics.logEvent("ad_impression", bundle);

                if (appConfig.getBoolean(AstarImpressionDuplicateEventsEnabled)) {
                    // Logs the same bundle again under a second event name when the duplicate flag
                    // is on.
                    firebaseAnalytics.logEvent("astar_ad_impression", bundle);
                }
            }

            // AppsFlyer gets both a revenue record and a view event, naming AppLovin as the
            // network and the MAX network as the mediated one.
            AppsFlyerAnalytics.trackAdRevenue(ad.getFormat().getLabel(), ad.getNetworkName(), ad.getRevenue());

            AppsFlyerAnalytics.trackEvent("af_ad_view", new HashMap<String, Object>() {{
                put("af_adrev_ad_type", ad.getFormat().getLabel());
                put("af_adrev_network_name", "AppLovin");
                put("af_adrev_mediated_network_name", ad.getNetworkName());
            }});
        } catch (Throwable t) {
            exceptionHandler.handleException(t);
        }

        // Runs after tracking whether or not tracking threw, so the requester always learns that
        // the load succeeded.
        if (bannerAdRequestDelegate != null) {
            bannerAdRequestDelegate.onBannerAdLoaded();
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        logger.debug("Max.Banner: clicked");

        // Uses the same field layout as the view event in onAdLoaded, but under the click event
        // name.
        AppsFlyerAnalytics.trackEvent("af_ad_click", new HashMap<String, Object>() {{
            put("af_adrev_ad_type", ad.getFormat().getLabel());
            put("af_adrev_network_name", "AppLovin");
            put("af_adrev_mediated_network_name", ad.getNetworkName());
        }});
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        logger.debug("Max.Banner: Ad load failed - {}", error);

        // The failure is only passed on; the MAX error is logged but not forwarded, and no retry
        // happens here.
        if (bannerAdRequestDelegate != null) {
            bannerAdRequestDelegate.onBannerAdFailedToLoad();
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        logger.debug("Max.Banner: Ad display failed - {}", error);

        // A display failure is reported to the delegate as a finished banner, the same signal a
        // collapse sends.
        if (bannerAdDelegate != null) {
            bannerAdDelegate.bannerAdFinished();
        }
    }

    /**
     * Public setters for the injected fields; a value set here replaces whatever the constructor's
     * injection stored.
     */
    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setFirebaseAnalytics(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }
}
