/*
 * Coordinates interstitial fullscreen ads for the game: callers first ask for an ad to be
 * prepared, then ask for it to be shown, and the chosen network provider reports back through the
 * delegate methods here. Every public entry point reposts its work to the main looper, so the
 * shared flags, callbacks and views are touched on the UI thread. Two flags drive the flow: a
 * request sets adRequestIsInProgress, a successful load swaps it for fullscreenAdAvailable, and
 * showing clears both. A config-driven timer can lay a Continue button over the gameplay layout so
 * the player can release the pending callbacks by hand. Each stage caches analytics events tagged
 * with the current ad and multiplayer context.
 */
package com.ixdaria.android.ads.controllers;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.R;
import com.ixdaria.android.ads.FullscreenAdConfiguration;
import com.ixdaria.android.ads.FullscreenAdDelegate;
import com.ixdaria.android.ads.FullscreenAdRequestDelegate;
import com.ixdaria.android.ads.providers.FullscreenAdProvider;
import com.ixdaria.android.ads.providers.networks.AdMobFullscreenAdProvider;
import com.ixdaria.android.ads.providers.networks.MaxFullscreenAdProvider;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.view.GameplayViewContainer;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.cardgame.ui.view.GameButtonSize;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galroren.util.Function;
import com.galroren.util.RandomUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as both the ad delegate and the request delegate handed to each provider it creates, so
 * load results and show or dismiss events from the network all come back to this object.
 */
public class FullscreenAdController implements FullscreenAdDelegate, FullscreenAdRequestDelegate {

    private static final Logger logger = LoggerFactory.getLogger("FullscreenAdController");

    /**
     * AppConfig keys for the Continue button; their defaults are registered in the constructor,
     * and the delays are read in seconds and multiplied by 1000 for the Handler.
     */
    private static final String AdContinueButtonAfterAdDelaySecondsAppConfigKey = "AdContinueButtonAfterAdDelaySeconds";
    private static final String AdContinueButtonDelaySecondsAppConfigKey = "AdContinueButtonDelaySeconds";
    private static final String ShowAdContinueButtonAfterAdDisplayedAppConfigKey = "ShowAdContinueButtonAfterAdDisplayed";
    private static final String ShowAdContinueButtonAppConfigKey = "ShowAdContinueButton";

    private NotificationCenter notificationCenter;
    private Analytics analytics;
    private AppConfig appConfig;
    private Activity activity;
    private FullscreenAdDelegate fullscreenAdDelegate;
    /**
     * Label attached to analytics events; set from a request's "AdContext" entry and reset to
     * "Unknown" after each impression.
     */
    private String currentAdContext = "Unknown";
    /**
     * Set from the boolean "Multiplayer" request entry as "Multiplayer" or "Singleplayer"; unlike
     * the ad context it is never reset.
     */
    private String currentMultiplayerContext = "Unknown";

    private FullscreenAdConfiguration fullscreenAdConfiguration;

    /**
     * Callbacks are single-shot: each is nulled after it runs so a later provider event cannot
     * fire it twice. The preparation callback belongs to the pending request, the display and
     * dismissed callbacks to the current show attempt.
     */
    private Function<Boolean> adPreparationCallback;
    private Function<Boolean> adDisplayCallback;
    private Runnable adDismissedCallback;

    /**
     * Created on the first request that passes the configuration checks and then reused, so a
     * later change of provider name in the configuration does not swap networks.
     */
    private FullscreenAdProvider fullscreenAdProvider;

    /**
     * Non-null only while a Continue-button delay is pending; cancelTimerForContinueButton drops
     * it.
     */
    private Handler continueButtonTimer;
    private GameplayViewContainer gameplayViewContainer;
    /**
     * Built on first show, then reattached and switched between VISIBLE and GONE.
     */
    private GameButton continueButton;

    /**
     * True from a successful load until the ad is shown; only in this state does a show request
     * display an ad.
     */
    private boolean fullscreenAdAvailable;
    private boolean adRequestIsInProgress = false;

    public FullscreenAdController() {
        // DEPENDENCY INJECTION
        DependencyInjector.registerObject(this);

        // The defaults registered below dereference appConfig, so it must already be set when
        // these injection calls return.
        DependencyInjector.requestInjection(this, FullscreenAdConfiguration.class);
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "FullscreenAdActivity", "activity");
        DependencyInjector.requestInjection(this, "FullscreenAdDelegate", "fullscreenAdDelegate");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "GameplayViewContainer", "gameplayViewContainer");

        // CONTINUE BUTTON SETTINGS
        appConfig.registerDefaultValue(ShowAdContinueButtonAppConfigKey, false);
        appConfig.registerDefaultValue(ShowAdContinueButtonAfterAdDisplayedAppConfigKey, false); // After Y seconds of the ad being displayed, show the continue button
        appConfig.registerDefaultValue(AdContinueButtonDelaySecondsAppConfigKey, 10);
        appConfig.registerDefaultValue(AdContinueButtonAfterAdDelaySecondsAppConfigKey, 15);
    }

    /**
     * The callbacks are captured and the decision is made later on the main looper, so the caller
     * never receives a result synchronously.
     */
    public void tryShowFullscreenAd(final Map requestContext, final Function<Boolean> adDisplayCallback, final Runnable adDismissedCallback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                tryShowFullscreenAdOnMainThread(requestContext, adDisplayCallback, adDismissedCallback);
            }
        });
    }

    /**
     * Stores both callbacks first so showFullscreenAd can use them. When no ad is loaded the
     * display callback gets false and both callbacks are cleared at once, whether or not a request
     * is still pending, so the dismissed callback only runs after a real show.
     */
    private void tryShowFullscreenAdOnMainThread(Map requestContext, Function<Boolean> adDisplayCallback, Runnable adDismissedCallback) {
        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics.getInstance().log("FullscreenAdController.tryShowFullscreenAdOnMainThread(Time=" + System.currentTimeMillis() + ", ThreadId=" + Thread.currentThread().getId() + ")");
        }

        this.adDisplayCallback = adDisplayCallback;
        this.adDismissedCallback = adDismissedCallback;

        // Overrides the context stored by the preparation request, so the impression event is
        // tagged with the place where the ad is shown.
        if (requestContext.containsKey("AdContext")) {
            currentAdContext = (String)requestContext.get("AdContext");
        }

        if (this.fullscreenAdAvailable) {
            showFullscreenAd();
        } else if (!adRequestIsInProgress) {
            // If an ad was requested, but loading ended up failing, do not request another one at this time. Report failure
            this.adDisplayCallback.run(false);
            this.adDisplayCallback = null;
            this.adDismissedCallback = null;
        } else {
            this.adDisplayCallback.run(false);
            this.adDisplayCallback = null;
            this.adDismissedCallback = null;
        }
    }

    /**
     * preparationCallback gets false straight away for any rejection, or later true or false from
     * the provider's load result.
     */
    public void requestFullscreenAd(final Map requestContext, final Function<Boolean> preparationCallback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                requestFullscreenAdOnMainThread(requestContext, preparationCallback);
            }
        });
    }

    /**
     * Checks run in order: missing config, device disabled, unknown provider, disallowed request
     * type, trick count, request already pending. Each rejection reports false and returns without
     * touching fullscreenAdAvailable.
     */
    private void requestFullscreenAdOnMainThread(Map requestContext, Function<Boolean> preparationCallback) {
        if (fullscreenAdConfiguration == null) {
            preparationCallback.run(false);
            logger.info("Skipping fullscreen ad preparation: no config");
            return;
        }

        if (!fullscreenAdConfiguration.isFullscreenAdsEnabledForDevice()) {
            preparationCallback.run(false);
            logger.info("Skipping fullscreen ad preparation: fullscreens disabled for device");
            return;
        }

        if (this.fullscreenAdProvider == null) {
            // Provider names match case-insensitively, so "AdMob" or "MAX" select a network. The
            // controller passes itself twice, as display delegate and as request delegate.
            if (this.fullscreenAdConfiguration.getProvider().equalsIgnoreCase("admob")) {
                this.fullscreenAdProvider = new AdMobFullscreenAdProvider(this, this);
            } else if (this.fullscreenAdConfiguration.getProvider().equalsIgnoreCase("max")) {
                this.fullscreenAdProvider = new MaxFullscreenAdProvider(this, this);
            } else {
                preparationCallback.run(false);
                logger.error("Skipping fullscreen ad preparation: invalid provider name");
                return;
            }
        }

        // A request without "RequestType" counts as "Default", which must itself be in the allowed
        // list to pass.
        String requestType = "Default";
        if (requestContext.containsKey("RequestType")) {
            requestType = (String) requestContext.get("RequestType");
        }

        // These context fields are updated even when a later check rejects the request.
        if (requestContext.containsKey("AdContext")) {
            currentAdContext = (String)requestContext.get("AdContext");
        }

        if (requestContext.containsKey("Multiplayer")) {
            currentMultiplayerContext = ((Boolean)requestContext.get("Multiplayer")) ? "Multiplayer" : "Singleplayer";
        }

        if (!this.fullscreenAdConfiguration.getAllowedRequestTypes().contains(requestType)) {
            preparationCallback.run(false);
            logger.trace("Skipping fullscreen ad preparation: RequestType={}, AllowedRequestTypes={}.", requestType, this.fullscreenAdConfiguration.getAllowedRequestTypes());
            return;
        } else if (requestType.equals("EndOfTrick")) {
            // EndOfTrick requests must carry an Integer "TricksLeft" entry, since a missing one
            // fails the unboxing. Only the trick matching the preload count loads an ad: with
            // PreloadTricksCount 2, TricksLeft 2 passes while 3 and 1 are skipped.
            int tricksLeft = (Integer)requestContext.get("TricksLeft");

            if (tricksLeft != fullscreenAdConfiguration.getPreloadTricksCount()) {
                preparationCallback.run(false);
                logger.trace("Skipping fullscreen ad preparation: TricksLeft={}, PreloadTricksCount={}.", tricksLeft, fullscreenAdConfiguration.getPreloadTricksCount());
                return;
            }
        }

        if (adRequestIsInProgress) {
            // Ad is in the midst of requesting; fullscreenAdAvailable is left as it is.
            preparationCallback.run(false);

            logger.trace("Skipping fullscreen ad preparation: Previous preparation is in progress.");
            return;
        }
        // Marking the request pending before calling the provider lets the load callbacks
        // recognise it; load events arriving when nothing is pending are ignored.
        adRequestIsInProgress = true;
        this.adPreparationCallback = preparationCallback;

        logger.trace("Preparing fullscreen ad...");
        // A previously loaded ad is treated as gone once a new request starts.
        fullscreenAdAvailable = false;

        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics.getInstance().log("FullscreenAdController.requestFullscreenAd(Time=" + System.currentTimeMillis() + ", ThreadId=" + Thread.currentThread().getId() + ")");
        }

        // The UUID is made only for this log line and is not passed to the provider.
        logger.debug("Ad request: provider={}, type=fullscreen, id={}", fullscreenAdConfiguration.getProvider(), RandomUtil.randomUuid().toString());

        fullscreenAdProvider.requestFullscreenAd(fullscreenAdConfiguration, activity);
    }

    /**
     * Only records analytics; flags, callbacks and the provider are left as they are.
     */
    public void cancelFullscreenAd() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                analytics.cacheEvent("Ads/Fullscreen/Cancel", new HashMap<String, Object>() {{
                    put("Provider", fullscreenAdConfiguration == null ? "Unknown" : fullscreenAdConfiguration.getProvider());
                    put("DeviceModel", Build.MODEL);
                    put("DeviceManufacturer", Build.MANUFACTURER);
                    put("DeviceProduct", Build.PRODUCT);
                    put("AdContext", currentAdContext);
                    put("Context", currentMultiplayerContext);
                }});
                analytics.cacheEvent("Ads/Fullscreen/Cancel/" + currentAdContext, new HashMap<String, Object>() {{
                    put("AdContext", currentAdContext);
                    put("Context", currentMultiplayerContext);
                }});
            }
        });
    }

    /**
     * Adds another main-looper hop even when already on the main thread, so the ad is shown after
     * the current task finishes.
     */
    private void showFullscreenAd() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                showFullscreenAdOnMainThread();
            }
        });
    }

    /**
     * Posts FullscreenAdWillShow before asking the provider to show. The display callback gets
     * true right after the show call, not when the ad appears, and is cleared so that
     * cleanupAfterAdDisplay later falls through to the dismissed callback.
     */
    private void showFullscreenAdOnMainThread() {
        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics.getInstance().log("FullscreenAdController.showFullscreenAdOnMainThread(Time=" + System.currentTimeMillis() + ", ThreadId=" + Thread.currentThread().getId() + ")");
        }

        notificationCenter.postNotification("FullscreenAdWillShow", null);

        logger.debug("Showing fullscreen ad from {}", fullscreenAdConfiguration.getProvider());
        notificationCenter.postNotification("AdDidActivate", new HashMap<String, Object>() {{
            put("Provider", fullscreenAdConfiguration.getProvider());
            put("AdType", "Interstitial");
        }});

        fullscreenAdProvider.showFullscreenAd(activity);

        if (adDisplayCallback != null) {
            adDisplayCallback.run(true);
            adDisplayCallback = null;
        }

        // With both flags cleared, the next show attempt reports false until a new request loads.
        adRequestIsInProgress = false;
        fullscreenAdAvailable = false;

        // Starts the pre-display delay (AdContinueButtonDelaySeconds, default 10 s);
        // fullscreenAdWillShow may later restart it with the after-display delay.
        startTimerForContinueButton(false);

        analytics.cacheEvent("Ads/Fullscreen/Impression", new HashMap<String, Object>() {{
            put("Provider", fullscreenAdConfiguration.getProvider());
            put("DeviceModel", Build.MODEL);
            put("DeviceManufacturer", Build.MANUFACTURER);
            put("DeviceProduct", Build.PRODUCT);
            put("AdContext", currentAdContext);
            put("Context", currentMultiplayerContext);
        }});
        analytics.cacheEvent("Ads/Fullscreen/Impression/" + currentAdContext, new HashMap<String, Object>() {{
            put("AdContext", currentAdContext);
            put("Context", currentMultiplayerContext);
        }});

        // Only the ad context is reset; the multiplayer context carries over to the next request.
        currentAdContext = "Unknown";
    }

    @Override
    public void onFullscreenAdLoaded() {
        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics.getInstance().log("FullscreenAdController.onFullscreenAdLoaded(Time=" + System.currentTimeMillis() + ", ThreadId=" + Thread.currentThread().getId() + ")");
        }

        if (adRequestIsInProgress) {
            fullscreenAdAvailable = true;
            adRequestIsInProgress = false;
            adPreparationCallback.run(true);

            adPreparationCallback = null;

            notificationCenter.postNotification("AdDidLoad", new HashMap<String, Object>() {{
                put("Provider", fullscreenAdConfiguration.getProvider());
                put("AdType", "Interstitial");
            }});

            analytics.cacheEvent("Ads/Fullscreen/SuccessfulResponse", new HashMap<String, Object>() {{
                put("Provider", fullscreenAdConfiguration.getProvider());
                put("DeviceModel", Build.MODEL);
                put("DeviceManufacturer", Build.MANUFACTURER);
                put("DeviceProduct", Build.PRODUCT);
                put("AdContext", currentAdContext);
                put("Context", currentMultiplayerContext);
            }});
            analytics.cacheEvent("Ads/Fullscreen/SuccessfulResp/" + currentAdContext, new HashMap<String, Object>() {{
                put("AdContext", currentAdContext);
                put("Context", currentMultiplayerContext);
            }});
        }
    }

    @Override
    public void onFullscreenAdFailedToLoad() {
        if (AndroidUtils.isCrashlyticsActive()) {
            FirebaseCrashlytics.getInstance().log("FullscreenAdController.onFullscreenAdFailedToLoad(Time=" + System.currentTimeMillis() + ", ThreadId=" + Thread.currentThread().getId() + ")");
        }

        if (adRequestIsInProgress) {
            fullscreenAdAvailable = false;
            adRequestIsInProgress = false;

            adPreparationCallback.run(false);
            adPreparationCallback = null;

            if (adDisplayCallback != null) {
                adDisplayCallback.run(false);
                adDisplayCallback = null;
            }

            adDismissedCallback = null;

            cleanupAfterAdDisplay();

            analytics.cacheEvent("Ads/Fullscreen/NoAdAvailable", new HashMap<String, Object>() {{
                put("Provider", fullscreenAdConfiguration.getProvider());
                put("DeviceModel", Build.MODEL);
                put("DeviceManufacturer", Build.MANUFACTURER);
                put("DeviceProduct", Build.PRODUCT);
                put("AdContext", currentAdContext);
                put("Context", currentMultiplayerContext);
            }});
            analytics.cacheEvent("Ads/Fullscreen/NoAdAvailable/" + currentAdContext, new HashMap<String, Object>() {{
                put("DeviceProduct", Build.PRODUCT);
                put("AdContext", currentAdContext);
                put("Context", currentMultiplayerContext);
            }});
        }
    }

    @Override
    public void fullscreenAdWillShow() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (fullscreenAdDelegate != null) {
                    fullscreenAdDelegate.fullscreenAdWillShow();
                }

                hideContinueButton();

                if (appConfig.getBoolean(ShowAdContinueButtonAfterAdDisplayedAppConfigKey)) {
                    startTimerForContinueButton(true);
                }
            }
        });
    }

    @Override
    public void fullscreenAdWasDismissed() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                notificationCenter.postNotification("AdDidDeactivate", new HashMap<String, Object>() {{
                    put("Provider", fullscreenAdConfiguration.getProvider());
                    put("AdType", "Interstitial");
                }});

                if (fullscreenAdDelegate != null) {
                    fullscreenAdDelegate.fullscreenAdWasDismissed();
                }

                cleanupAfterAdDisplay();

                hideContinueButton();
            }
        });
    }

    /**
     * Resolves whichever callback is still pending: an unanswered display callback gets false and
     * takes the dismissed callback with it; otherwise the dismissed callback runs once. Both the
     * Continue button and provider dismissal call this, and because each callback is nulled, only
     * the first of them resumes the game.
     */
    private void cleanupAfterAdDisplay() {
        if (adDisplayCallback != null) {
            adDisplayCallback.run(false);
            adDisplayCallback = null;
            adDismissedCallback = null;
        } else if (adDismissedCallback != null) {
            adDismissedCallback.run();
            adDismissedCallback = null;
        }
    }

    /**
     * Replaces any running timer so at most one delay is pending. Nothing is scheduled when
     * ShowAdContinueButton is false; for example the default delay of 10 becomes a 10000 ms post.
     */
    private void startTimerForContinueButton(boolean afterAdDisplayed) {
        cancelTimerForContinueButton();

        if (appConfig.getBoolean(ShowAdContinueButtonAppConfigKey)) {
            continueButtonTimer = new Handler(Looper.getMainLooper());

            continueButtonTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showContinueButton();
                }
            }, 1000 * (afterAdDisplayed ? appConfig.getInteger(AdContinueButtonAfterAdDelaySecondsAppConfigKey) : appConfig.getInteger(AdContinueButtonDelaySecondsAppConfigKey)));
        }
    }

    private void cancelTimerForContinueButton() {
        if (continueButtonTimer != null) {
            // Passing null removes every callback and message on this Handler, which here is only
            // the pending button show.
            continueButtonTimer.removeCallbacksAndMessages(null);
            continueButtonTimer = null;
        }
    }

    /**
     * Cancels the timer first, then returns without showing if the gameplay layout is missing.
     */
    private void showContinueButton() {
        logger.trace("FullscreenAdController.showContinueButton");

        cancelTimerForContinueButton();

        if (gameplayViewContainer.getGameplayFrameLayout() == null) {
            return;
        }

        if (continueButton == null) {
            continueButton = new GameButton(activity);
            continueButton.setText("Continue Game");
            continueButton.setVisibility(View.GONE);
            continueButton.setSize(getGameButtonSize());

            // Width is 160 dp for Small buttons and 200 dp for any other size, converted to
            // pixels; height comes from the shared button dimension resource.
            float gameButtonWidth = continueButton.getSize().equals(GameButtonSize.Small) ? 160.0f : 200.0f;
            gameButtonWidth = AndroidUtils.convertDpToPixel(gameButtonWidth);

            float gameButtonHeight = activity.getResources().getDimension(R.dimen.game_button_height);

            CoordinatorLayout.LayoutParams continueButtonParams = new CoordinatorLayout.LayoutParams(Math.round(gameButtonWidth), Math.round(gameButtonHeight));
            continueButtonParams.gravity = Gravity.CENTER;
            continueButton.setLayoutParams(continueButtonParams);

            // A click acts as a manual dismissal: it hides the button, runs cleanupAfterAdDisplay
            // to release the pending callback, logs the click and records a non-fatal exception in
            // Crashlytics.
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideContinueButton();
                    cleanupAfterAdDisplay();

                    analytics.cacheEvent("Ads/Fullscreen/ContinueButton/Click", new HashMap<String, Object>() {{
                        put("Provider", fullscreenAdConfiguration == null ? "Unknown" : fullscreenAdConfiguration.getProvider());
                        put("AdContext", currentAdContext);
                        put("Context", currentMultiplayerContext);
                    }});

                    if (AndroidUtils.isCrashlyticsActive()) {
                        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("User forced game to continue."));
                    }
                }
            });
        }

        // The button is reused, so it is detached from any earlier parent first; adding a view
        // that already has a parent throws IllegalStateException.
        if (continueButton.getParent() != null) {
            ((ViewGroup)continueButton.getParent()).removeView(continueButton);
        }

        gameplayViewContainer.getGameplayFrameLayout().addView(continueButton);
        continueButton.setVisibility(View.VISIBLE);

        analytics.cacheEvent("Ads/Fullscreen/ContinueButton/Show", new HashMap<String, Object>() {{
            put("Provider", fullscreenAdConfiguration == null ? "Unknown" : fullscreenAdConfiguration.getProvider());
            put("AdContext", currentAdContext);
            put("Context", currentMultiplayerContext);
        }});
    }

    /**
     * The string resource must exactly match a GameButtonSize constant name, or valueOf throws
     * IllegalArgumentException.
     */
    protected GameButtonSize getGameButtonSize() {
        return GameButtonSize.valueOf(activity.getResources().getString(R.string.game_button_size));
    }

    /**
     * Also cancels a pending timer, so hiding before the delay ends keeps the button from
     * appearing. The button stays attached to its parent and is only set GONE.
     */
    public void hideContinueButton() {
        logger.trace("FullscreenAdController.hideContinueButton");

        cancelTimerForContinueButton();

        if (continueButton != null) {
            continueButton.setVisibility(View.GONE);
        }
    }

    /**
     * Uses a new main-looper Handler per call; the runnable is always queued, never run inline,
     * even when already on the main thread.
     */
    private void runOnMainThread(Runnable runnable) {
        (new Handler(Looper.getMainLooper())).post(runnable);
    }

    /**
     * Plain setters; none of them resets controller state or re-reads configuration.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setFullscreenAdDelegate(FullscreenAdDelegate fullscreenAdDelegate) {
        this.fullscreenAdDelegate = fullscreenAdDelegate;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    /**
     * Setting null makes every later request report false at the first check.
     */
    public void setFullscreenAdConfiguration(FullscreenAdConfiguration fullscreenAdConfiguration) {
        this.fullscreenAdConfiguration = fullscreenAdConfiguration;
    }

    public void setGameplayViewContainer(GameplayViewContainer gameplayViewContainer) {
        this.gameplayViewContainer = gameplayViewContainer;
    }
}
