/*
 * Shows and hides a single banner ad over an Android activity, driven by gameplay and activity
 * lifecycle notifications from the notification center. Gameplay start and pause post work to the
 * main thread. There, showBannerAdOnMainThread picks a provider from the configuration, builds one
 * auto-refreshing ad view, puts it in a full-screen overlay above a tray image and fades the
 * overlay in. hideBannerAdOnMainThread fades it out and pauses refreshes. The bannerAdVisible flag
 * records the requested state so SDK initialization and configuration changes can replay a show,
 * while activityPaused keeps provider refreshes in step with the activity. Provider callbacks
 * become notifications, analytics events and calls on the injected delegate.
 */
package com.ixdaria.android.ads.controllers;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.BannerAdConfiguration;
import com.ixdaria.android.ads.BannerAdDelegate;
import com.ixdaria.android.ads.BannerAdRequestDelegate;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.providers.BannerAdProvider;
import com.ixdaria.android.ads.providers.networks.AdMobBannerAdProvider;
import com.ixdaria.android.ads.providers.networks.MaxBannerAdProvider;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BannerAdController implements BannerAdDelegate, BannerAdRequestDelegate {

    private static final Logger logger = LoggerFactory.getLogger("BannerAdController");

    private BannerAdProvider bannerAdProvider;
    private BannerAdConfiguration bannerAdConfiguration;
    private Activity activity;
    private View adView;
    /**
     * Requested visibility, set true by every show and false by every hide; it can be true while
     * no ad view exists yet, which is why SDK initialization and a new configuration re-run the
     * show path when it is set.
     */
    private boolean bannerAdVisible = false;
    private boolean gameplayPaused = true;
    /**
     * Starts true, and setActivity sets it back to true, so refreshes are not resumed until an
     * ActivityDidResumeNotification arrives for this activity.
     */
    private boolean activityPaused = true;
    /**
     * Full-screen overlay created on the first show and added to the activity's content view;
     * cleanup nulls it, so the next show builds a new one.
     */
    private ViewGroup adContainer;
    private ImageView adTrayImageView;

    //region Owned Objects
    private Analytics analytics;
    private BannerAdDelegate bannerAdDelegate;
    private NotificationCenter notificationCenter;
    //endregion

    public BannerAdController() {

        // Injection is requested before observers are registered because the addObserver calls
        // below dereference notificationCenter, which throws NullPointerException if it is still
        // null here.
        DependencyInjector.requestInjection(this, BannerAdConfiguration.class);
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "BannerAdDelegate", "bannerAdDelegate");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "BannerAdActivity", "activity");

        // Each selector string names one of the public handler methods below, so renaming a
        // handler means changing its string as well.
        this.notificationCenter.addObserver(this, "onAdSDKsDidInitialize", "AdSDKsDidInitializeNotification");
        this.notificationCenter.addObserver(this, "gameplayDidStart", "GameplayDidStart");
        this.notificationCenter.addObserver(this, "gameplayDidPause", "GameplayDidPause");
        this.notificationCenter.addObserver(this, "onActivityResumed", "ActivityDidResumeNotification");
        this.notificationCenter.addObserver(this, "onActivityPaused", "ActivityDidPauseNotification");
        this.notificationCenter.addObserver(this, "onActivityDestroyed", "ActivityIsBeingDestroyedNotification");

    }

    //region Notifications
    public void onAdSDKsDidInitialize(Notification notification) {

        // Replaying the show after SDK setup gives prepare another chance to create the provider's
        // ad view; going through showBannerAd keeps that work on the main thread.
        if (bannerAdVisible) {
            showBannerAd();
        }

    }

    public void gameplayDidStart(Notification notification) {

        runOnMainThread(new Runnable() {
            @Override
            public void run() {

                gameplayPaused = false;
                showBannerAd();

            }
        });

    }

    public void gameplayDidPause(Notification notification) {

        runOnMainThread(new Runnable() {
            @Override
            public void run() {

                gameplayPaused = true;
                hideBannerAd(false, null);

            }
        });

    }

    public void onActivityResumed(Notification notification) {

        // Runs on the posting thread rather than being posted, and the identity check ignores
        // notifications for any other activity; refreshes resume only while the banner is meant to
        // be visible.
        if (notification.getObject() == this.activity) {

            activityPaused = false;
            if (bannerAdVisible && bannerAdProvider != null) {

                bannerAdProvider.resumeAdRefreshes();

            }

        }

    }

    public void onActivityPaused(Notification notification) {

        if (notification.getObject() == this.activity) {

            activityPaused = true;
            if (this.bannerAdVisible && this.bannerAdProvider != null)
                this.bannerAdProvider.pauseAdRefreshes();

        }

    }

    public void onActivityDestroyed(Notification notification) {

        // Only the injected activity triggers cleanup; the provider and bannerAdVisible are kept,
        // so a later show rebuilds the container and asks the provider for a new view.
        if (notification.getObject() == this.activity) {
            cleanupForDestruction();
        }

    }
    //endregion

    @Override
    public void onBannerAdLoaded() {

        cacheEvent("AdLoaded");

    }

    @Override
    public void onBannerAdFailedToLoad() {



    }

    private void prepareBannerAdIfNeededOnMainThread() {

        if (bannerAdConfiguration == null)
            return;

        // The provider is created once from the configuration's name, compared case-insensitively
        // so "AdMob" and "admob" both match, and is not replaced when the configuration changes
        // later; an unknown name leaves it null so each later show tries again.
        if (bannerAdProvider == null) {

            if (bannerAdConfiguration.getProvider().equalsIgnoreCase("admob")) {
                bannerAdProvider = new AdMobBannerAdProvider(this, this);
            }
            else if (bannerAdConfiguration.getProvider().equalsIgnoreCase("max")) {
                bannerAdProvider = new MaxBannerAdProvider(this, this);
            }
            else {
                logger.error("Skipping prepare banner ad: invalid provider name");
                return;
            }

        }

        // The provider exists before this device check, so on a disabled device no ad view is
        // built but the show path still creates the tray overlay.
        if (!this.bannerAdConfiguration.isBannerAdsEnabledForDevice()) {

            logger.info("Skipping prepare banner ad: banners disabled for device");
            return;

        }

        if (this.adView == null) {

            // Called only while adView is null; if it returns null, the next show calls it again.
            this.adView = bannerAdProvider.buildAndStartAutorefreshingAdView(this.activity, this.bannerAdConfiguration);

        }

    }

    public void shutdown() {

        // Observers are removed first so later notifications no longer reach this controller, and
        // the overlay is detached from its parent before cleanup drops the reference to it.
        this.notificationCenter.removeObserver(this);
        if (this.adContainer != null) {

            ViewGroup parent = (ViewGroup) adContainer.getParent();
            if (parent != null)
                parent.removeView(adContainer);

        }
        this.cleanupForDestruction();

    }

    private void cleanupForDestruction() {

        if (this.adView != null) {

            if (this.adContainer != null)
                this.adContainer.removeView(this.adView);

            // Requires bannerAdProvider to be non-null whenever adView is set.
            this.bannerAdProvider.onAdDisposed(this.adView);
            this.adView = null;

        }
        this.adContainer = null;
        adTrayImageView = null;

    }

    //region Show Banner Ad
    public void cancelBannerAds() {

        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {



            }
        });

    }

    public void showBannerAd() {

        // Every entry point posts to a main-looper Handler, so even a call already on the main
        // thread runs later, after the current message finishes.
        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                BannerAdController.this.showBannerAdOnMainThread();

            }
        });

    }

    private void showBannerAdOnMainThread() {

        this.prepareBannerAdIfNeededOnMainThread();

        // remember whether the banner was already visible
        boolean alreadyShowing = this.bannerAdVisible;
        this.bannerAdVisible = true;

        // Size choice is 728x90 when AdManagementUtil says the screen fits it, otherwise 320x50;
        // the same test picks the tray image and the ad frame below.
        logger.debug("Showing {} ad", AdManagementUtil.screenCanAccommodate728x90() ? "728x90" : "320x50");

        // Build the ad container if it doesn't exist yet
        if (this.adContainer == null) {

            // The overlay fills the parent and is added over the existing content; its alpha
            // starts at 0 and alreadyShowing is forced false so a new container always fades in
            // even if the flag was already set.
            this.adContainer = new CoordinatorLayout(this.activity);
            this.adContainer.setFitsSystemWindows(true);
            this.adContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;

            // The tray image is the first child, so an ad view added later draws above it, both
            // centred horizontally.
            adTrayImageView = new ImageView(this.activity);
            adTrayImageView.setImageResource(AdManagementUtil.screenCanAccommodate728x90() ? R.drawable.ad_tray_728x90 : R.drawable.ad_tray_320x50);
            adTrayImageView.setLayoutParams(params);

            ((CoordinatorLayout)this.adContainer).addView(adTrayImageView);

            activity.addContentView(this.adContainer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            this.adContainer.setAlpha(0);
            alreadyShowing = false;


        }

        // notify listeners we're about to show a banner ad
        if (this.adView != null) {
            // Posted whenever an ad view exists, attached or not, so a repeated show of a visible
            // banner posts it again; the double-brace map is an anonymous HashMap subclass that
            // captures this controller.
            this.notificationCenter.postNotification("AdDidDisplay", new HashMap<String, Object>() {{
                put("Provider", BannerAdController.this.bannerAdConfiguration != null ? BannerAdController.this.bannerAdConfiguration.getProvider() : "Unknown");
                put("AdType", "Leaderboard");
            }});
        }

        // Add the ad view if we have one cached
        if (this.adView != null && this.adView.getParent() == null) {

            // Build frame
            int width;
            float height;
            if (AdManagementUtil.screenCanAccommodate728x90()) {

                // Sizes are given in dp and converted to pixels, 728 by 90 when the screen fits it
                // or 320 by 50 otherwise; the float height is cast to int only when the layout
                // params are built.
                width = (int) AndroidUtils.convertDpToPixel(728.0);
                height = AndroidUtils.convertDpToPixel(90.0);

            } else {

                width  = (int) AndroidUtils.convertDpToPixel(320.0);
                height = AndroidUtils.convertDpToPixel(50.0);

            }

            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(width, (int) height);
            params.gravity = Gravity.CENTER_HORIZONTAL;

            // add it
            logger.debug("BannerAdController - Crash check - adContainer={}, pendingAdView={}", adContainer, adView);
            // Attaching only when getParent() is null avoids adding the same view twice, and
            // re-adds a view that a hide with removeAd took out.
            this.adContainer.addView(this.adView, params);

        }

        if (!alreadyShowing) {

            // Visibility is set before the fade because a previous hide leaves the container GONE;
            // the animation takes alpha from its current value to 1 over 500 ms.
            this.adContainer.setVisibility(View.VISIBLE);
            ViewPropertyAnimator animation = this.adContainer.animate();
            animation.alpha(1);
            animation.setDuration(500);
            animation.withEndAction(new Runnable() {
                @Override
                public void run() {

                    BannerAdController.this.adContainer.setVisibility(View.VISIBLE);

                }
            });

        }

        // Refreshes resume only while the activity is in the foreground; otherwise
        // onActivityResumed resumes them later because bannerAdVisible is now true.
        if (!activityPaused && this.bannerAdProvider != null) {
            this.bannerAdProvider.resumeAdRefreshes();
        }

        // An Impression event is cached on every show that has an ad view, including repeats.
        if (this.adView != null)
            this.cacheEvent("Impression");

    }

    public void hideBannerAd(boolean removeAd, Runnable completed) {

        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                BannerAdController.this.hideBannerAdOnMainThread(removeAd, completed);

            }
        });

    }

    private void hideBannerAdOnMainThread(final boolean removeAd, final Runnable completed) {

        // Cleared before the fade starts so lifecycle handlers stop resuming refreshes at once.
        this.bannerAdVisible = false;

        if (this.adContainer != null) {

            ViewPropertyAnimator animation = this.adContainer.animate();
            animation.alpha(0);
            animation.setDuration(500);
            // The end action rechecks adContainer and adView because cleanup can null them during
            // the 500 ms fade; completed runs only from here, so it is not called when no
            // container exists.
            animation.withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (removeAd && BannerAdController.this.adContainer != null && BannerAdController.this.adView != null)
                        BannerAdController.this.adContainer.removeView(BannerAdController.this.adView);
                    if (BannerAdController.this.adContainer != null)
                        BannerAdController.this.adContainer.setVisibility(View.GONE);
                    if (completed != null)
                        completed.run();

                }
            });

        }

        // Skipped while the activity is paused because onActivityPaused has already paused
        // refreshes.
        if (this.bannerAdProvider != null && !activityPaused)
            this.bannerAdProvider.pauseAdRefreshes();

    }
    //endregion

    //region BannerAdRequestDelegate
    private void bannerAdRequestCallback(BannerAdProvider provider, View adView, Runnable stopWaiting) {

        // store the ad (can be null)
        this.adView = adView;

        // stop waiting
        stopWaiting.run();

        // A null adView means no ad; the waiting runnable has already run, so the requester is
        // released either way, and only a real ad produces AdDidLoad and AdAvailable.
        if (adView != null) {

            logger.debug("Got banner ad from {}", this.bannerAdConfiguration.getProvider());

            // find out the ad sizes to be reported in the analytics event
            int width, height;
            // Width and Height are reported in dp units, for example 728 and 90 on a screen that
            // fits the leaderboard size, not the pixel values used for layout.
            if (AdManagementUtil.screenCanAccommodate728x90()) {
                width  = 728;
                height = 90;
            } else {
                width  = 320;
                height = 50;
            }

            // notify listeners
            notificationCenter.postNotification("AdDidLoad", new HashMap<String, Object>() {{
                put("Provider", BannerAdController.this.bannerAdConfiguration.getProvider());
                put("AdType", "Leaderboard");
                put("Width", width);
                put("Height", height);
            }});

            // cache analytics
            this.cacheEvent("AdAvailable");

        }

    }
    //endregion

    //region BannerAdDelegate Implementation
    @Override
    public void bannerAdWillBecomeActive() {

        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                BannerAdController.this.bannerAdWillBecomeActiveOnMainThread();

            }
        });

    }

    private void bannerAdWillBecomeActiveOnMainThread() {

        // This reads bannerAdConfiguration without the null fallback used in cacheEvent, so the
        // configuration must be set before the provider reports activation; the notification goes
        // out before the delegate is told.
        this.notificationCenter.postNotification("AdDidActivate", new HashMap<String, Object>(){{
            put("Provider", BannerAdController.this.bannerAdConfiguration.getProvider());
            put("AdType", "Leaderboard");
        }});
        this.bannerAdDelegate.bannerAdWillBecomeActive();

    }

    @Override
    public void bannerAdFinished() {

        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                BannerAdController.this.bannerAdFinishedOnMainThread();

            }
        });

    }

    private void bannerAdFinishedOnMainThread() {

        // Same ordering and precondition as activation: AdDidDeactivate is posted first, then the
        // delegate is called.
        this.notificationCenter.postNotification("AdDidDeactivate", new HashMap<String, Object>(){{
            put("Provider", BannerAdController.this.bannerAdConfiguration.getProvider());
            put("AdType", "Leaderboard");
        }});

        this.bannerAdDelegate.bannerAdFinished();

    }
    //endregion

    //region Utility
    private void runOnMainThread(Runnable runnable){
        // Each call makes a new Handler on the shared main looper, so runnables posted from one
        // thread run in the order they were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    //region Analytics
    private void cacheEvent(String event) {

        // Event names are prefixed, so "Impression" becomes "Ads/Banner/Impression"; the provider
        // falls back to "Unknown" without a configuration, and the device fields come from
        // android.os.Build.
        this.analytics.cacheEvent(String.format("Ads/Banner/%s", event), new HashMap<String, Object>(){{
            put("Provider", bannerAdConfiguration == null ? "Unknown" : bannerAdConfiguration.getProvider());
            put("DeviceModel", Build.MODEL);
            put("DeviceManufacturer", Build.MANUFACTURER);
            put("DeviceProduct", Build.PRODUCT);
        }});

    }
    //endregion

    //region Getters & Mutators
    public void setActivity(Activity activity) {

        this.activity = activity;
        // Resetting to paused means a newly set activity gets no refresh resumes until its own
        // resume notification arrives.
        this.activityPaused = true;

    }

    public void setBannerAdDelegate(BannerAdDelegate bannerAdDelegate) {
        this.bannerAdDelegate = bannerAdDelegate;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setBannerAdConfiguration(BannerAdConfiguration bannerAdConfiguration) {

        // The field is written on the calling thread while the replay is posted; a visible banner
        // is shown again with the new configuration, though an existing provider and ad view are
        // kept.
        this.bannerAdConfiguration = bannerAdConfiguration;

        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                if (BannerAdController.this.bannerAdVisible)
                    BannerAdController.this.showBannerAdOnMainThread();

            }
        });

    }
    //endregion

}
//endregion
