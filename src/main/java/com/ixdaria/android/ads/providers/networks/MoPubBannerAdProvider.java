/*
 * Shows an auto-refreshing MoPub banner and feeds Amazon bid keywords into its targeting.
 * buildAndStartAutorefreshingAdView creates the single MoPubView held in adView, sets the fixed
 * app keywords plus any current Amazon keywords, and starts loading. Each load or failure callback
 * for that view reports to the request delegate, clears the Amazon keywords and asks the injected
 * banner controller for new ones. That request's callback merges the new keywords into the view
 * for its next refresh. The view is destroyed and adView nulled when the ad is disposed or the
 * main activity is destroyed, and callbacks from any other view are ignored.
 */
package com.ixdaria.android.ads.providers.networks;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.AdTracker;
import com.ixdaria.android.ads.BannerAdConfiguration;
import com.ixdaria.android.ads.BannerAdDelegate;
import com.ixdaria.android.ads.BannerAdRequestDelegate;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.providers.BannerAdProvider;
import com.ixdaria.android.config.DebugConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.util.RandomUtil;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoPubBannerAdProvider implements BannerAdProvider, MoPubView.BannerAdListener {
    private static final Logger logger = LoggerFactory.getLogger(MoPubBannerAdProvider.class.getSimpleName());

    private NotificationCenter notificationCenter;
    private AmazonKeywordController amazonKeywordController;
    private Activity mainActivity;
    private MoPubView adView;

    /**
     * Fixed targeting built for each new view; Amazon keywords are appended to it when set on the
     * view, never stored in it.
     */
    private String permanentKeywords;

    private BannerAdRequestDelegate bannerAdRequestDelegate;
    private BannerAdDelegate bannerAdDelegate;
    private AdTracker adTracker;

    /**
     * Injection fills the main activity, the notification center, the tracker and the controller
     * registered under AmazonKeywordController.BANNER. notificationCenter must be set before the
     * observer is added below.
     */
    public MoPubBannerAdProvider(BannerAdRequestDelegate bannerAdRequestDelegate, BannerAdDelegate bannerAdDelegate) {
        this.bannerAdRequestDelegate = bannerAdRequestDelegate;
        this.bannerAdDelegate = bannerAdDelegate;

        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, AdTracker.class);
        DependencyInjector.requestInjection(this, AmazonKeywordController.BANNER, "amazonKeywordController");

        notificationCenter.addObserver(this, "onActivityDestroyed", "ActivityIsBeingDestroyedNotification");
    }

    public View buildAndStartAutorefreshingAdView(Activity context, BannerAdConfiguration configuration) {
        logger.debug("Creating ad view");

        adView = new MoPubView(context);
        // The ad unit id depends on screen size and, in debug builds, on the configuration's debug
        // properties.
        adView.setAdUnitId(getAdUnitId(context.getResources(), configuration));
        adView.setBannerAdListener(this);

        // Built from the app group name, the app version and the consent state; for example, with
        // personalized ads disallowed the string ends in "personalized:false".
        permanentKeywords = String.format("astar_app:%s,astar_version:%s,astar_platform:android,fan_4_27_2:true,admob_volume:true,personalized:%s",
                AndroidUtils.getAppGroupName(),
                AndroidUtils.getAppVersion(),
                AdManagementUtil.getSharedInstance().allowsPersonalizedAds() ? "true" : "false");

        // With no banner controller registered, updateKeywords is skipped and the view loads
        // without any keywords.
        if (amazonKeywordController != null) {
            updateKeywords();
        }

        adView.loadAd();

        return adView;
    }

    public void updateKeywords() {
        // Precondition: amazonKeywordController is non-null, as every caller checks. With
        // permanent "p" and Amazon "k" the view gets "p,k"; without Amazon keywords it gets just
        // "p"; with no view nothing happens.
        if (adView != null && permanentKeywords != null && amazonKeywordController.getCurrentKeywords() != null) {
            adView.setKeywords(String.format("%s,%s", permanentKeywords, amazonKeywordController.getCurrentKeywords()));
        }
        else if (adView != null && permanentKeywords != null) {
            adView.setKeywords(permanentKeywords);
        }
    }

    public void pauseAdRefreshes() {
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
        }
    }

    public void resumeAdRefreshes() {
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
        }
    }

    public void onAdDisposed(View adView) {
        // Only the view this provider owns is destroyed; any other view passed in is left alone.
        if (adView == this.adView) {
            this.adView.destroy();
            this.adView = null;
        }
    }

    public void onActivityDestroyed(Notification notification) {
        // The view belongs to the main activity, so the destruction of any other activity is
        // ignored.
        if (notification.getObject() == mainActivity && adView != null) {
            logger.debug("Destroying ad view");

            adView.destroy();
            adView = null;
        }
    }

    public void onBannerLoaded(MoPubView banner) {
        // A replaced view can still report, so its result is logged and ignored.
        if (banner != adView) {
            logger.trace("MopubDebug - MoPub banner load success for incorrect view: {}", RandomUtil.randomWordFromInt(banner.hashCode()));
            return;
        }

        bannerAdRequestDelegate.onBannerAdLoaded();

        if (amazonKeywordController != null) {
            // The metadata check runs first because it reads the keywords the loaded banner used,
            // before they are reset below.
            amazonKeywordController.checkForAmazonBannerMetadata(banner);
            // Clearing and then updating removes the spent Amazon keywords from the view. The
            // callback adds fresh ones when the request finishes, or runs at once with none when
            // the controller is disabled.
            amazonKeywordController.clearKeywords();
            updateKeywords();
            amazonKeywordController.requestKeywords(new Runnable() {
                @Override
                public void run() {
                    updateKeywords();
                }
            });
        }
    }

    public void onBannerFailed(final MoPubView banner, final MoPubErrorCode errorCode) {
        if (banner != adView) {
            logger.trace("MopubDebug - MoPub banner load failure for incorrect view: {}", RandomUtil.randomWordFromInt(banner.hashCode()));
            return;
        }

        // The failure is broadcast with MoPub's error name and numeric code.
        notificationCenter.postNotification("AdDidFail", new HashMap<String, Object>() {{
            put("Provider", "mopub");
            put("AdType", "Leaderboard");
            put("AdditionalInfo", "Error code: " + errorCode.name() + "(" + errorCode.getIntCode() + ")");
        }});

        bannerAdRequestDelegate.onBannerAdFailedToLoad();

        if (amazonKeywordController != null) {
            // As after a load, the view's keywords reset to the permanent set and a new Amazon
            // request starts, so the next attempt can carry a new bid.
            amazonKeywordController.clearKeywords();
            updateKeywords();
            amazonKeywordController.requestKeywords(new Runnable() {
                @Override
                public void run() {
                    updateKeywords();
                }
            });
        }
    }

    public void onBannerClicked(MoPubView banner) {
        if (bannerAdDelegate != null) {
            bannerAdDelegate.bannerAdWillBecomeActive();
        }
    }

    public void onBannerExpanded(MoPubView banner) {
    }

    public void onBannerCollapsed(MoPubView banner) {
        bannerAdDelegate.bannerAdFinished();
    }

    private String getAdUnitId(Resources resources, BannerAdConfiguration configuration) {
        // In debug builds, MoPub-PublisherIds maps "Tablet" and "Phone" to maps whose "Banner"
        // entry is the ad unit id; every other case uses the bundled string resources.
        if (DebugConfig.isAvailable()) {
            Map<String, Object> debugProperties = configuration.getDebugProperties();
            if (debugProperties.containsKey("MoPub-PublisherIds")) {
                Map<String, Object> mopubPublisherIds = (Map<String, Object>)debugProperties.get("MoPub-PublisherIds");

                if (AdManagementUtil.screenCanAccommodate728x90()) {
                    return (String)((Map<String, Object>) mopubPublisherIds.get("Tablet")).get("Banner");
                }
                else {
                    return (String)((Map<String, Object>) mopubPublisherIds.get("Phone")).get("Banner");
                }
            }
        }

        // Screens that fit 728x90 use the tablet unit; all others use the 320x50 phone unit.
        if (AdManagementUtil.screenCanAccommodate728x90()) {
            return resources.getString(R.string.publisher_id_mopub_tablet_728x90);
        }
        else {
            return resources.getString(R.string.publisher_id_mopub_phone_320x50);
        }
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAmazonKeywordController(AmazonKeywordController amazonKeywordController) {
        this.amazonKeywordController = amazonKeywordController;
    }

    public void setAdTracker(AdTracker adTracker) {
        this.adTracker = adTracker;
    }
}
