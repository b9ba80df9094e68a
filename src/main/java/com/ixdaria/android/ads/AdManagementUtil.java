/*
 * Configures the third-party ad SDKs once per process and keeps their volume and mute state in
 * step with remote config and a sound-effects preference. A single shared instance is built
 * lazily; its constructor pulls collaborators from the dependency injector, registers config
 * defaults and subscribes to config-update notifications and preference changes. SDK startup waits
 * for two events in either order: a caller asking through initializeAdSdks, and the first config
 * load or failed load. Static flags record each, and whichever arrives second sets up every
 * enabled SDK, registers the banner and fullscreen ad configurations and posts
 * AdSDKsDidInitializeNotification.
 */
package com.ixdaria.android.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.preference.PreferenceManager;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.location.GeoLocationService;
import com.ixdaria.android.util.RawResourceReader;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.mediationsdk.IronSource;
import com.galroren.exception.ExceptionHandler;
import com.galroren.json.JsonObject;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.ads.VunglePrivacySettings;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdManagementUtil implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String AdMobApplicationVolumeAppConfigKey = "AdMobApplicationVolume";

    /**
     * Filled with an SDK name by isAdSDKEnabled, so "Vungle" gives the config key
     * "AdSDKDisabledVungle".
     */
    private static final String AdSDKDisabledConfigKeyTemplate = "AdSDKDisabled%s";

    private static final double AdTrayHeight320x50 = 55;

    private static final String AdsMutedAppConfigKey = "AdsMuted";

    private static final double LogicalAdTrayHeight728x90 = 100;

    private static final double LogicalAdTrayWidth728x90 = 748;

    /**
     * Upper bound for the 728x90 tray width in physical pixels divided by the screen width in
     * pixels, checked in screenCanAccommodate728x90.
     */
    private static final double MaxAdToScreenXRatio = 0.73046875;

    /**
     * Upper bound for the 728x90 tray height in physical pixels divided by the screen height in
     * pixels.
     */
    private static final double MaxAdToScreenYRatio = 0.171875;

    private static final String SoomlaEnabledConfigKey = "SoomlaEnabled";

    private static final Logger logger = LoggerFactory.getLogger("AdManagementUtil");

    /**
     * Lazily created by getSharedInstance; the static flags below belong to the process, not to
     * this object.
     */
    private static AdManagementUtil adManagementUtil;

    /**
     * Set after the first configDidUpdate, so readiness and the Soomla check happen only on the
     * first config load or failed load.
     */
    private static boolean configLoaded = false;

    /**
     * Set when config has loaded; cleared again once the SDKs have been set up so the setup cannot
     * be started a second time.
     */
    private static boolean readyToInitializeAdSdks = false;

    /**
     * Set by the first initializeAdSdks call; lets a later config load start the SDKs itself.
     */
    private static boolean sdkInitializationRequested = false;

    /**
     * Guards volume and mute updates, which call into SDK singletons that must already be set up.
     */
    private static boolean sdksInitialized = false;

    private Analytics analytics;

    private AppConfig appConfig;

    private AppKeyValueStore appKeyValueStore;

    private Application application;

    private Context context;

    private ExceptionHandler exceptionHandler;

    private GeoLocationService geoLocationService;

    private Activity mainActivity;

    private NotificationCenter notificationCenter;

    /**
     * Lazy creation without synchronization, so callers are expected to use it from one thread,
     * such as the main thread.
     */
    public static AdManagementUtil getSharedInstance() {
        if (adManagementUtil == null) {
            adManagementUtil = new AdManagementUtil();
        }

        return adManagementUtil;
    }

    public static void initializeAdSdks() {
        getSharedInstance().requestAdSdkInitialization();
    }

    /**
     * Converts the logical tray size to pixels with the display density and compares both ratios.
     * For example, density 2 on a 2048x1536 screen gives 1496/2048 = 0.73046875, equal to the
     * width limit and so allowed, and 200/1536 ≈ 0.130, under the 0.171875 height limit, so the
     * method returns true.
     */
    public static boolean screenCanAccommodate728x90() {
        DisplayMetrics displayMetrics = AndroidUtils.getDisplayMetrics();
        final double adWidthRatio = (LogicalAdTrayWidth728x90 * displayMetrics.density) / displayMetrics.widthPixels;
        final double adHeightRatio = (LogicalAdTrayHeight728x90 * displayMetrics.density)/ displayMetrics.heightPixels;

        return adWidthRatio <= MaxAdToScreenXRatio && adHeightRatio <= MaxAdToScreenYRatio;
    }

    /**
     * Injection must come first, because the default registrations and observer setup below use
     * the injected appConfig, notificationCenter and context.
     */
    private AdManagementUtil() {
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "Application", "application");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, GeoLocationService.class);

        appConfig.registerDefaultValue(AdMobApplicationVolumeAppConfigKey, 0.8f);
        appConfig.registerDefaultValue(SoomlaEnabledConfigKey, false);
        appConfig.registerDefaultValue(AdsMutedAppConfigKey, AdsMutedSetting.WithSoundEffects.name());

        // A failed config refresh is handled the same way as a successful one, so SDK startup is
        // not blocked when the remote fetch fails; defaults are used instead.
        notificationCenter.addObserver(this, "configDidUpdate", "AppConfigDidUpdateNotification");
        notificationCenter.addObserver(this, "configDidUpdate", "AppConfigDidFailToUpdateNotification");

        // Listens for changes to the sound-effects key so the AppLovin mute state can follow it;
        // the singleton keeps this listener reachable for the life of the process.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);

        if (AndroidUtils.isRestrictedStateOptOutUser()) {
            logger.debug("CCPA Opt Out enabled");
        }

        registerDefaultAdConfig();
    }

    /**
     * Registers the bundled raw-resource JSON as the default "AdsV3" config, and "max" as the
     * default AdProvider, so reads give usable values before any remote config arrives.
     */
    private void registerDefaultAdConfig() {
        Context context = (Context)DependencyInjector.getObjectWithGlobalId("AndroidContext");
        final String defaultAdConfig = RawResourceReader.readTextFileFromRawResource(context, R.raw.default_ad_config);
        JsonObject adConfig = new JsonObject(defaultAdConfig);
        appConfig.registerDefaultValue("AdsV3", adConfig.toMap());

        appConfig.registerDefaultValue("AdProvider", "max");
    }

    /**
     * An SDK counts as enabled unless config holds true under its disabled key. A key that was
     * never set reads as whatever appConfig.getBoolean returns for a missing key.
     */
    private boolean isAdSDKEnabled(String sdkName) {
        final String key = String.format(Locale.US, AdSDKDisabledConfigKeyTemplate, sdkName);
        return !appConfig.getBoolean(key);
    }

    /**
     * If config is already loaded, setup runs at once. If the initial refresh finished before this
     * instance could observe it, configDidUpdate is replayed here so the first-load path still
     * runs and reaches readyToInitializeAdSdks.
     */
    private void requestAdSdkInitialization() {
        FirebaseCrashlytics.getInstance().log("AdManagementUtil.requestAdSdkInitialization");

        sdkInitializationRequested = true;

        if (readyToInitializeAdSdks) {
            actuallyInitializeAdSdks();
        } else if (appConfig.isInitialRefreshCompleted()) {
            configDidUpdate(null);
        }
    }

    /**
     * The second half of the handshake. If no caller has asked yet, it only records readiness, and
     * requestAdSdkInitialization starts setup later.
     */
    private void readyToInitializeAdSdks() {
        FirebaseCrashlytics.getInstance().log("AdManagementUtil.readyToInitializeAdSdks");

        readyToInitializeAdSdks = true;
        if (sdkInitializationRequested) {
            actuallyInitializeAdSdks();
        }
    }

    /**
     * Each SDK setup is gated on its own disabled key, so a remote flag can switch off one network
     * without affecting the others.
     */
    private void actuallyInitializeAdSdks() {
        FirebaseCrashlytics.getInstance().log("AdManagementUtil.actuallyInitializeAdSdks");

        if (isAdSDKEnabled("Vungle")) {
            initializeVungleSdk();
        }


        if (isAdSDKEnabled("Facebook")) {
            initializeFacebookSdk();
        }


        if (isAdSDKEnabled("AppLovin")) {
            initializeApplovinSdk();
        }


        if (isAdSDKEnabled("Unity")) {
            initializeUnitySdk();
        }


        if (isAdSDKEnabled("IronSource")) {
            initializeIronSourceSdk();
        }

        if (isAdSDKEnabled("AdMob")) {
            initializeAdMobSdk();
        }

        if (isAdSDKEnabled("Amazon")) {
            initializeAmazonSdk();
        }

        if (isAdSDKEnabled("DigitalTurbine")) {
            initializeDigitalTurbineSdk();
        }

        // Clearing readiness, together with configLoaded staying true, means neither entry point
        // can run this method again.
        readyToInitializeAdSdks = false;

        // This flag must be set before the two calls below, because both return without doing
        // anything while it is false.
        sdksInitialized = true;

        updateAdsVolume();
        updateAdsMuted();

        // Ad configurations are registered before the notification is posted, so observers of
        // AdSDKsDidInitializeNotification can look them up.
        createAdConfigurations();

        notificationCenter.postNotification("AdSDKsDidInitializeNotification", this, null);
    }

    private void createAdConfigurations() {
        BannerAdConfiguration bannerAdConfiguration = new BannerAdConfiguration();
        DependencyInjector.registerObject(bannerAdConfiguration);

        FullscreenAdConfiguration fullscreenAdConfiguration = new FullscreenAdConfiguration();
        DependencyInjector.registerObject(fullscreenAdConfiguration);

        final String adProvider = appConfig.getString("AdProvider");
        analytics.setUserProperty("AdProvider", adProvider);
        logger.debug("Using ad provider {} for mediation", adProvider);
    }

    /**
     * Video is muted for this network regardless of the AdsMuted setting. Restricted-state users
     * get the US privacy string, and EEA users are marked as not consenting.
     */
    private void initializeDigitalTurbineSdk() {
        InneractiveAdManager.setMuteVideo(true);
        final String publisherId = context.getResources().getString(R.string.publisher_id_digital_turbine_app_id);
        InneractiveAdManager.initialize(context, publisherId);

        if (geoLocationService.isRestrictedStateUser()) {
            InneractiveAdManager.setUSPrivacyString(getIABCCPAPrivacyString());
        }

        if (geoLocationService.isEuropeanEconomicAreaUser()) {
            InneractiveAdManager.setGdprConsent(false);
        }
    }

    /**
     * The do_not_sell metadata is "true" only for restricted-state users who have opted out, and
     * "false" for the rest of those users.
     */
    private void initializeIronSourceSdk() {
        if (geoLocationService.isEuropeanEconomicAreaUser()) {
            IronSource.setConsent(false);
        }

        if (geoLocationService.isRestrictedStateUser()) {
            IronSource.setMetaData("do_not_sell", AndroidUtils.isRestrictedStateOptOutUser() ? "true" : "false");
        }

        // A random UUID is made on first use and saved, so the same ID is reused on every later
        // launch and also attached to crash reports.
        String ironSourceUserId = appKeyValueStore.getString("IronSourceUserId");
        if (ironSourceUserId == null) {
            ironSourceUserId = UUID.randomUUID().toString();
            appKeyValueStore.setString("IronSourceUserId", ironSourceUserId);
        }

        IronSource.setUserId(ironSourceUserId);

        FirebaseCrashlytics.getInstance().setCustomKey("IronSourceUserId", ironSourceUserId);
    }

    private void initializeAmazonSdk() {
        final String adProvider = appConfig.getString("AdProvider");
        // startsWith accepts any provider string beginning with "max", while initializeApplovinSdk
        // matches "max" exactly but ignores case. EEA users never get this SDK registered.
        if (adProvider.startsWith("max") && !geoLocationService.isEuropeanEconomicAreaUser()) {
            final String publisherId = context.getResources().getString(R.string.publisher_id_amazon_app_id);
            AdRegistration.getInstance(publisherId, context);
            AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
            AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        }
    }

    private void initializeApplovinSdk() {
        final String adProvider = appConfig.getString("AdProvider");
        if (adProvider.equalsIgnoreCase("max")) {
            AppLovinSdk.getInstance(context).setMediationProvider("max");
        }

        AppLovinSdk.initializeSdk(mainActivity, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                logger.debug("AppLovin SDK initialized");
            }
        });

        if (AndroidUtils.isRestrictedStateOptOutUser()) {
            AppLovinPrivacySettings.setDoNotSell(true, context);
        }

        if (geoLocationService.isEuropeanEconomicAreaUser()) {
            AppLovinPrivacySettings.setHasUserConsent(false, context);
        }
    }

    public String getAdMobPublisherId() {
        return context.getResources().getString(R.string.publisher_id_admob_app_id);
    }

    /**
     * The activity is preferred as the init context when one has been injected; otherwise the
     * application context is used.
     */
    private void initializeAdMobSdk() {
        Context context = this.mainActivity != null ? this.mainActivity : this.context;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The gad_rdp value is written to the default shared preferences before init: 1 for
        // opted-out users, 0 otherwise.
        preferences.edit().putInt("gad_rdp", AndroidUtils.isRestrictedStateOptOutUser() ? 1 : 0).apply();

        // A failure here is logged and reported but not rethrown, so the SDK setups after AdMob
        // still run.
        try {
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    if (logger.isDebugEnabled()) {
                        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                        Iterator<String> iter = statusMap.keySet().iterator();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            AdapterStatus status = statusMap.get(key);
                            logger.debug(String.format("Admob Adapter name: %s, Description: %s, State: %s, Latency: %d",
                                    key, status.getDescription(), status.getInitializationState(), status.getLatency()));
                        }
                    }
                }
            });
        } catch (Exception ex) {
            logger.error("Error initializing AdMob", ex);

            if (AndroidUtils.isCrashlyticsActive()) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Adds npa=1 for EEA users and rdp=1 for opted-out users. The extras bundle is attached only
     * when at least one of these applies, so other requests go out without one.
     */
    public void applyAdMobNetworkExtrasBundle(AdRequest.Builder builder) {
        Bundle bundle = new Bundle();
        if (geoLocationService.isEuropeanEconomicAreaUser()) {
            bundle.putString("npa", "1");
        }

        if (AndroidUtils.isRestrictedStateOptOutUser()) {
            bundle.putInt("rdp", 1);
        }

        if (!bundle.isEmpty()) {
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
    }

    /**
     * Builds the four-character IAB US Privacy string: version 1, notice given, opted out of sale,
     * and covered by the limited service provider agreement. A restricted-state user who opted out
     * gets "1YYN", one who has not gets "1YNN", and anyone else gets "1---".
     */
    public String getIABCCPAPrivacyString() {
        boolean restrictedUser = geoLocationService.isRestrictedStateUser();

        return String.format("1%s%s%s", restrictedUser ? "Y" : "-",
                restrictedUser ? (AndroidUtils.isRestrictedStateOptOutUser() ? "Y" : "N") : "-",
                restrictedUser ? "N" : "-");
    }

    private void initializeVungleSdk() {
        if (geoLocationService.isEuropeanEconomicAreaUser()) {
            // EEA user
            VunglePrivacySettings.setGDPRStatus(false, "1.0.0");
        }

        if (geoLocationService.isRestrictedStateUser()) {
            VunglePrivacySettings.setCCPAStatus(false);
        }
    }

    private void initializeFacebookSdk() {
        if (AndroidUtils.isRestrictedStateOptOutUser()) {
            AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);
        }

        AudienceNetworkAds.initialize(context);
    }

    public boolean allowsPersonalizedAds() {
        return AndroidUtils.allowsPersonalizedAds();
    }

    /**
     * Called for every config update or failed update. Volume and mute are applied again only once
     * the SDKs exist, while the Soomla and readiness steps happen only on the first call.
     */
    public void configDidUpdate(Notification notification) {
        FirebaseCrashlytics.getInstance().log("AdManagementUtil.configDidUpdate");

        if (sdksInitialized) {
            updateAdsVolume();
            updateAdsMuted();
        }

        if (!configLoaded) {
            if (appConfig.getBoolean(SoomlaEnabledConfigKey)) {
                initializeSoomla();
            }

            readyToInitializeAdSdks();
        }

        configLoaded = true;
    }

    /**
     * Uses the device UUID both as the ad-quality user ID and as a crash-report key, so the two
     * can be matched.
     */
    private void initializeSoomla() {
        FirebaseCrashlytics.getInstance().log("AdManagementUtil.initializeSoomla");

        FirebaseCrashlytics.getInstance().setCustomKey("SoomlaId", AndroidUtils.getDeviceUuid());

        ISAdQualityConfig.Builder builder = new ISAdQualityConfig.Builder().setUserId(AndroidUtils.getDeviceUuid()).setAdQualityInitListener(new ISAdQualityInitListener() {
            @Override
            public void adQualitySdkInitSuccess() {
                logger.debug("IronSourceAdQuality Initialized Successfully! -  onInitFinished(): ");
            }

            @Override
            public void adQualitySdkInitFailed(ISAdQualityInitError isAdQualityInitError, String s) {
                logger.error("IronSourceAdQuality Initialization Failed: " + isAdQualityInitError.name() + ": " + s);
            }
        });

        IronSourceAdQuality.getInstance().initialize(application, context.getResources().getString(R.string.soomla_app_key), builder.build());
    }

    private void initializeUnitySdk() {
        if (geoLocationService.isEuropeanEconomicAreaUser()) {
            final MetaData gdprMetaData = new MetaData(context);
            gdprMetaData.set("gdpr.consent", false);
            gdprMetaData.commit();
        }

        if (geoLocationService.isRestrictedStateUser()) {
            final MetaData ccpaMetaData = new MetaData(context);
            // Consent is the opposite of the opt-out state: an opted-out restricted-state user
            // gets privacy.consent=false.
            ccpaMetaData.set("privacy.consent", !AndroidUtils.isRestrictedStateOptOutUser());
            ccpaMetaData.commit();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // key is null when the preferences are cleared
        if ("ASSoundEffectsOnKey".equals(key)) {
            // The new value is read back from appKeyValueStore rather than from the preferences
            // passed in.
            updateAdsMuted();
        }
    }

    // internal

    private AdsMutedSetting getCurrentAdsMutedSetting() {
        // Matching is exact and case-sensitive, so "always" or a missing value falls back to
        // WithSoundEffects.
        String adsMuted = appConfig.getString(AdsMutedAppConfigKey);
        if (adsMuted != null) {
            AdsMutedSetting[] allSettings = AdsMutedSetting.values();
            for (AdsMutedSetting setting : allSettings) {
                if (setting.name().equals(adsMuted)) {
                    return setting;
                }
            }
        }

        return AdsMutedSetting.WithSoundEffects;
    }

    private void updateAdsVolume() {
        if (sdksInitialized) {
            // The volume is read as a float, with 0.8 as the default registered in the
            // constructor.
            final float adsVolume = appConfig.getFloat(AdMobApplicationVolumeAppConfigKey);
            MobileAds.setAppVolume(adsVolume);
        }
    }

    private void updateAdsMuted() {
        // Only the AppLovin SDK's mute flag is changed here.
        if (sdksInitialized) {
            AppLovinSdk sdk = AppLovinSdk.getInstance(context);
            AdsMutedSetting setting = getCurrentAdsMutedSetting();

            switch (setting) {
                case Never:
                    sdk.getSettings().setMuted(false);
                    break;
                case Always:
                    sdk.getSettings().setMuted(true);
                    break;
                case WithSoundEffects:
                    // The sound-effects preference defaults to on, so ads stay unmuted until the
                    // user turns sound effects off.
                    boolean soundEffectsOn = appKeyValueStore.getBoolean("ASSoundEffectsOnKey", true);
                    sdk.getSettings().setMuted(!soundEffectsOn);
                    break;
            }
        }
    }

    // dependency injection

    public void setApplication(final Application value) {
        application = value;
    }

    public void setContext(final Context value) {
        context = value;
    }

    public void setExceptionHandler(final ExceptionHandler value) {
        exceptionHandler = value;
    }

    public void setNotificationCenter(final NotificationCenter value) {
        notificationCenter = value;
    }

    public void setAppConfig(final AppConfig value) {
        appConfig = value;
    }

    public void setAppKeyValueStore(final AppKeyValueStore value) {
        appKeyValueStore = value;
    }

    public void setGeoLocationService(final GeoLocationService value) {
        geoLocationService = value;
    }

    public void setMainActivity(final Activity value) {
        mainActivity = value;
    }

    public void setAnalytics(Analytics value) {
        analytics = value;
    }

    // AdsMutedSetting

    private enum AdsMutedSetting {
        Always,
        Never,
        WithSoundEffects
    }
}
