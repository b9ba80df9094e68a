/*
 * Fetches Amazon bid keywords and records Amazon-served MoPub ads, with one instance per ad format
 * registered under a fixed injector name. initializeSdk registers the Amazon SDK once and builds
 * the banner and fullscreen instances. Each constructor pulls its collaborators from the injector,
 * builds the slot size and reads the app config. configure runs at construction and on every
 * config update, and sets the enabled flag and timeout that gate requestKeywords and the metadata
 * checks. requestKeywords stores the SDK's keywords in currentKeywords and notifies the caller
 * through the shared keywordsCallback field, so callers such as the banner provider read
 * getCurrentKeywords once notified.
 */
package com.ixdaria.android.ads.providers.networks;

import android.content.Context;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBLogLevel;
import com.amazon.device.ads.MRAIDPolicy;
import com.ixdaria.android.MapMergers;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.AdTracker;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.mopub.mobileads.AdViewController;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.mopub.network.AdResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * We have two of these, one for banners (AmazonKeywordControllerBanner)
 * and one for fullscreen ads (AmazonKeywordControllerFullscreen).
 *
 * Each controller can be activated (fetched keywords for banners,
 * or fetched checked for fullscreen "keywords") or not.
 */
public class AmazonKeywordController {
    /**
     * Config key whose map holds the BannersActive and FullscreenActive flags; the constructor
     * registers a default of banners on and fullscreen off.
     */
    public static String AmazonKeywordControllerConfigKey = "Amazon";
    /**
     * Config key for the keyword request timeout in seconds; the default is 10.0.
     */
    public static String AmazonKeywordControllerTimeoutConfigKey = "AmazonTimeout";

    /**
     * Injector ids for the two instances; nameForKeywordController picks one, and other classes
     * request injection by these names.
     */
    public static String BANNER = "AmazonKeywordControllerBanner";
    public static String FULLSCREEN = "AmazonKeywordControllerFullscreen";

    /**
     * Set only by initializeSdk; a non-null banner controller marks the SDK as already
     * initialized.
     */
    static AmazonKeywordController bannerKeywordController;
    static AmazonKeywordController fullscreenKeywordController;

    /**
     * Set by enableDebugging; when true, each keyword request outcome is also posted as an
     * AdDidLoad or AdDidFail notification.
     */
    private static boolean debug = false;

    private AdTracker adTracker;
    private AmazonAdSize amazonAdSize;
    private AppConfig appConfig;
    private Context context;
    /**
     * Starts false so that the first configure call treats a true flag as a change from disabled
     * to enabled.
     */
    private boolean enabled;
    /**
     * Keyword string from the last successful request, or null before any result, after a failure
     * or after clearKeywords.
     */
    private String currentKeywords;
    private NotificationCenter notificationCenter;
    /**
     * Callback of the request in flight; an SDK callback runs it if set and then nulls it, and
     * each new request overwrites it.
     */
    private Runnable keywordsCallback;

    private DTBAdSize dtbAdSize;
    /**
     * Seconds; converted to milliseconds when the timer is scheduled.
     */
    private float timeoutLength;

    public AmazonKeywordController(AmazonAdSize adSize) {
        // appConfig, context and notificationCenter are read later in this constructor
        // (configureDTBAdSize needs context, configure needs appConfig), so these injection
        // requests have to come first.
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, AdTracker.class);
        DependencyInjector.requestInjection(this, NotificationCenter.class);
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
        // Makes this instance available under BANNER or FULLSCREEN, which is how
        // MoPubBannerAdProvider obtains the banner controller.
        DependencyInjector.registerObject(this, nameForKeywordController(adSize));

        // Default for the Amazon config map, registered below so that configure can unbox both
        // flags even when the remote config omits them.
        HashMap<String, Object> defaultValue = new HashMap<>();
        defaultValue.put("BannersActive", true);
        defaultValue.put("FullscreenActive", false);
        enabled = false;

        dtbAdSize = configureDTBAdSize(adSize);
        JSONObject pubSettings = new JSONObject();
        try {
            // The CCPA privacy string goes into the slot settings here and into each request in
            // requestKeywords; a JSON error is rethrown unchecked and aborts construction.
            pubSettings.put("us_privacy", AdManagementUtil.getSharedInstance().getIABCCPAPrivacyString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        dtbAdSize.setPubSettings(pubSettings);

        this.amazonAdSize = adSize;

        // Defaults are registered before configure reads them.
        appConfig.registerDefaultValue(AmazonKeywordControllerConfigKey, defaultValue);
        appConfig.registerDefaultValue(AmazonKeywordControllerTimeoutConfigKey, 10.0);

        configure();

        // Re-runs configure whenever the app config changes, so the enabled flag and the timeout
        // follow the remote settings.
        notificationCenter.addObserver(this, "configDidUpdate", "AppConfigDidUpdateNotification");
    }

    public void configDidUpdate(Notification notification) {
        configure();
    }

    public static void enableDebugging() {
        debug = true;
    }

    private void configure() {
        // Remembered so that keywords are requested only when the flag changes from disabled to
        // enabled, not on every config update.
        boolean wasEnabled = enabled;

        Map<String, Object> config = appConfig.getMap(AmazonKeywordControllerConfigKey, MapMergers.AllInclusiveMapMerger);

        // Banner instances read BannersActive and fullscreen instances read FullscreenActive; both
        // keys rely on the defaults registered in the constructor.
        enabled = amazonAdSize == AmazonAdSize.Banner
                ?
                (Boolean)config.get("BannersActive")
                :
                amazonAdSize == AmazonAdSize.Fullscreen
                        ?
                        (Boolean) config.get("FullscreenActive")
                        :
                        false;

        // Only a banner controller that has just become enabled starts a request, and it passes a
        // no-op callback.
        if (enabled && !wasEnabled) {
            if (amazonAdSize == AmazonAdSize.Banner) {
                requestKeywords(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }

        // Runs in the same disabled-to-enabled case right after the request was started, so
        // currentKeywords stays null until the SDK answers.
        if (enabled && !wasEnabled) {
            if (amazonAdSize == AmazonAdSize.Banner) {
                clearKeywords();
            }
        }

        // Read on every configure call, so a config update changes the timeout of later requests.
        timeoutLength = appConfig.getFloat(AmazonKeywordControllerTimeoutConfigKey);
    }

    /**
     * The banner provider calls this after each load or failure, so the view falls back to its
     * permanent keywords until a new request answers.
     */
    public void clearKeywords() {
        currentKeywords = null;
    }

    public String getCurrentKeywords() {
        return currentKeywords;
    }

    /**
     * Maps the size to its injector id; for example, Fullscreen gives
     * "AmazonKeywordControllerFullscreen".
     */
    private static String nameForKeywordController(AmazonAdSize adSize) {
        return adSize == AmazonAdSize.Banner
                ?
                BANNER
                :
                adSize == AmazonAdSize.Fullscreen
                        ?
                        FULLSCREEN
                        :
                        "Unknown";
    }

    public static void initializeSdk() {
        // The null check makes repeat calls no-ops. The SDK is registered with the app id before
        // the controllers are built, because a banner constructor may start a request.
        if (bannerKeywordController == null) {
            Context context = (Context)DependencyInjector.getObjectWithGlobalId("AndroidAppContext");
            AdRegistration.getInstance(context.getResources().getString(R.string.publisher_id_amazon_app_id), context);
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);
            AdRegistration.enableLogging(true, DTBLogLevel.Error);

            bannerKeywordController = new AmazonKeywordController(AmazonAdSize.Banner);
            fullscreenKeywordController = new AmazonKeywordController(AmazonAdSize.Fullscreen);
        }
    }

    /**
     * requestKeywords must only be called once at a time, otherwise you'll get unpredictable
     * results.
     */
    public void requestKeywords(final Runnable callback) {
        // A disabled controller answers at once on the caller's thread and leaves currentKeywords
        // unchanged.
        if (!enabled) {
            callback.run();
            return;
        }

        DTBAdRequest adLoader = new DTBAdRequest();
        // The privacy string is sent as custom targeting, in addition to the slot's pub settings.
        adLoader.putCustomTarget("us_privacy", AdManagementUtil.getSharedInstance().getIABCCPAPrivacyString());

        adLoader.setSizes(dtbAdSize);

        // A fresh Timer is created for each request, and both SDK callbacks cancel it.
        final Timer timeoutTimer = new Timer();
        DTBAdCallback adCallback = new DTBAdCallback() {
            @Override
            public void onFailure(final AdError adError) {
                // A failure drops any earlier keywords, so the caller's callback sees
                // getCurrentKeywords return null.
                currentKeywords = null;

                if (keywordsCallback != null) {
                    keywordsCallback.run();
                }

                keywordsCallback = null;
                timeoutTimer.cancel();

                if (debug) {
                    // Debug-only report; the additional info carries the error code, slot size,
                    // app key and test-mode flag.
                    notificationCenter.postNotification("AdDidFail", new HashMap<String, Object>() {{
                        put("Provider", "amazon");
                        put("AdType", "Leaderboard");
                        put("AdditionalInfo", "Error: " + adError.getCode() + ", " + dtbAdSize + ", AmazonAppId: " + AdRegistration.getAppKey() + ", Test Mode:" + AdRegistration.isTestMode() + ",  , Keywords: " + getCurrentKeywords());
                    }});
                }
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                String keywords = dtbAdResponse.getMoPubKeywords();

                // If a config update disabled the controller while the request was in flight, the
                // keywords are discarded and the callback is not run, but it is still cleared
                // below.
                if (enabled) {
                    currentKeywords = keywords;

                    if (keywordsCallback != null) {
                        keywordsCallback.run();
                    }
                }

                keywordsCallback = null;
                timeoutTimer.cancel();

                if (debug) {
                    notificationCenter.postNotification("AdDidLoad", new HashMap<String, Object>() {{
                        put("Provider", "amazon");
                        put("AdType", "Leaderboard");
                        put("AdditionalInfo", "AmazonAppId: " + AdRegistration.getAppKey() + ", Test Mode:" + AdRegistration.isTestMode() + ",  Keywords: " + getCurrentKeywords());
                    }});
                }
            }
        };

        // The SDK callbacks read keywordsCallback from the field at the moment they fire; the
        // callback is not captured inside them.
        adLoader.loadAd(adCallback);
        keywordsCallback = callback;

        // When the delay elapses, the task only cancels the timer; it leaves currentKeywords and
        // keywordsCallback alone.
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                timeoutTimer.cancel();
            }
        };

        // With the default timeout of 10.0 seconds, the task fires after 10000 ms.
        timeoutTimer.schedule(t, (long)(timeoutLength * 1000.0));
    }

    /**
     * A screen that fits 728x90 gets the tablet interstitial slot or the 728x90 banner slot;
     * otherwise it gets the phone interstitial slot or the 320x50 banner slot. Any other size gets
     * null.
     */
    DTBAdSize configureDTBAdSize(AmazonAdSize adSize) {
        if (adSize == AmazonAdSize.Fullscreen) {
            if (AdManagementUtil.screenCanAccommodate728x90()) {
                return new DTBAdSize.DTBInterstitialAdSize(context.getResources().getString(R.string.publisher_id_amazon_tablet_fullscreen));
            }
            else {
                return new DTBAdSize.DTBInterstitialAdSize(context.getResources().getString(R.string.publisher_id_amazon_phone_fullscreen));
            }
        }
        else if (adSize == AmazonAdSize.Banner) {
            if (AdManagementUtil.screenCanAccommodate728x90()) {
                return new DTBAdSize(728, 90, context.getResources().getString(R.string.publisher_id_amazon_tablet_728x90));
            }
            else {
                return new DTBAdSize(320, 50, context.getResources().getString(R.string.publisher_id_amazon_phone_320x50));
            }
        }
        else {
            return null;
        }
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAdTracker(AdTracker adTracker) {
        this.adTracker = adTracker;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    // Inspects the MoPub ad response via reflection to detect Amazon-served creatives.
    public void checkForAmazonFullscreenMetadata(MoPubInterstitial ad) {
        if (enabled) {
            // Walks from the interstitial's private mInterstitialView to its AdViewController and
            // then to that controller's mAdResponse. If the body contains "amzn.dtb.loadAd(", the
            // view's keywords are tracked. Any reflection failure or null along the way is caught
            // and only printed.
            try {
                Field mopubViewField = MoPubInterstitial.class.getDeclaredField("mInterstitialView");
                mopubViewField.setAccessible(true);

                MoPubView mopubView = (MoPubView) mopubViewField.get(ad);

                Method getAdViewControllerMethod = MoPubView.class.getDeclaredMethod("getAdViewController");
                getAdViewControllerMethod.setAccessible(true);

                AdViewController adViewController = (AdViewController) getAdViewControllerMethod.invoke(mopubView);

                Field mAdResponseField = AdViewController.class.getDeclaredField("mAdResponse");
                mAdResponseField.setAccessible(true);

                AdResponse adResponse = (AdResponse) mAdResponseField.get(adViewController);
                if (adResponse.getStringBody().contains("amzn.dtb.loadAd(")) {
                    trackAmazonLoad(mopubView.getKeywords());
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same check as for interstitials, starting from the banner's own AdViewController. It reads
     * adView.getKeywords(), so callers must run it before they replace the view's keywords.
     */
    public void checkForAmazonBannerMetadata(MoPubView adView) {
        if (enabled) {
            try {
                Method getAdViewControllerMethod = MoPubView.class.getDeclaredMethod("getAdViewController");
                getAdViewControllerMethod.setAccessible(true);

                AdViewController adViewController = (AdViewController) getAdViewControllerMethod.invoke(adView);

                Field mAdResponseField = AdViewController.class.getDeclaredField("mAdResponse");
                mAdResponseField.setAccessible(true);

                AdResponse adResponse = (AdResponse) mAdResponseField.get(adViewController);
                if (adResponse.getStringBody().contains("amzn.dtb.loadAd(")) {
                    trackAmazonLoad(adView.getKeywords());
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps only the comma-separated entries that contain "amzn" and splits each one at the colon.
     * For example, "astar_app:x,amzn_b:abc" yields {amzn_b=abc}, which is reported under the
     * network name Amazon.
     */
    public void trackAmazonLoad(String keywordsString) {
        List<String> keywords = Arrays.asList(keywordsString.split(","));
        Map<String, String> properties = new HashMap<>();
        for (String s : keywords) {
            if (s.contains("amzn")) {
                String[] components = s.split(":");
                properties.put(components[0], components[1]);
            }
        }

        adTracker.adDidLoadForNetwork("Amazon", properties);
    }
}
