/*
 * Application start-up that builds the app's shared objects and sets up third-party SDKs according
 * to the user's privacy region. onCreate runs the base start-up, requests its own config,
 * analytics and ad helper, has each object factory create its objects, then starts AppsFlyer only
 * outside the EEA and fully initializes the Facebook SDK only for non-GDPR users. Subclasses add
 * their game objects through createCardGameObjects, after which AppConfig defaults are registered
 * and the config refreshed.
 */
package com.ixdaria.cardgame.ui;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.ixdaria.accountclient.AccountObjectFactory;
import com.ixdaria.accountclient.authenticator.FacebookController;
import com.ixdaria.accountclient.authenticator.GoogleController;
import com.ixdaria.achievements.AchievementObjectFactory;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AstarApplication;
import com.ixdaria.android.ads.AdManagementObjectFactory;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.options.OptionsActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.MobileStormObjectFactory;
import com.ixdaria.multiplayer.MultiplayerObjectFactory;
import com.ixdaria.multiplayer.ui.MultiplayerUIObjectFactory;
import com.facebook.FacebookSdk;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CardGameApplication extends AstarApplication {

    private AppConfig appConfig;
    private AdHelper adHelper;
    private Analytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();

        // Config and analytics are requested by name, the ad helper by type; appConfig is used
        // later in this method and analytics in the AppsFlyer error callback.
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, AdHelper.class);

        // Create objects before any other.
        MobileStormObjectFactory.createObjects();
        AchievementObjectFactory.createObjects();
        CardGameUIObjectFactory.createObjects();
        AccountObjectFactory.createObjects();
        MultiplayerObjectFactory.createObjects();
        MultiplayerUIObjectFactory.createObjects();
        AdManagementObjectFactory.createObjects();

        // App's Flyer
        boolean isUserInEEA = AndroidUtils.isUserInEEA();
        String appsFlyerDevKey = getResources().getString(R.string.appsflyer_dev_key);
        if (!isUserInEEA) {
            // Can't pass in the activity since this is application class
            AppsFlyerLib.getInstance().init(appsFlyerDevKey, null, this);

            AppsFlyerLib.getInstance().start(getApplicationContext(), appsFlyerDevKey, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    logger.debug("AppsFlyer: launch sent successfully");
                    // After a successful launch, users flagged as restricted-state opt-outs get a
                    // partner sharing filter of "all", which stops AppsFlyer from sharing their
                    // data with any partner.
                    if (AndroidUtils.isRestrictedStateOptOutUser()){
                        AppsFlyerLib.getInstance().setSharingFilterForPartners("all");
                    }
                }

                @Override
                public void onError(int i, String s) {
                    // Start failures are reported to analytics with the numeric code as a string
                    // and the SDK's description.
                    analytics.trackError("AppsFlyer/SdkStartError", new HashMap<String, Object>() {
                        {
                            put("ErrorCode", Integer.toString(i));
                            put("ErrorDesc", s);
                        }
                    });
                }
            });

            // Ad revenue reporting is initialized with the application and, like the rest of
            // AppsFlyer here, only outside the EEA.
            AppsFlyerAdRevenue.Builder amazonBuild = new AppsFlyerAdRevenue.Builder(this);
            AppsFlyerAdRevenue amazonInstance = amazonBuild.build();
            AppsFlyerAdRevenue.initialize(amazonInstance);
        }

        boolean isUserInGDPR = AndroidUtils.isGDPRUser();
        // Non-GDPR users get the Facebook SDK auto-initialized and fully initialized now; GDPR
        // users have auto-init turned off.
        if (!isUserInGDPR) {
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.fullyInitialize();
        } else {
            FacebookSdk.setAutoInitEnabled(false);
        }

        // Both controllers are constructed for what their constructors do; no reference is kept
        // here.
        new FacebookController();
        new GoogleController();

        // Register the default values of our settings
        OptionsActivity.registerDefaultValues(this);

        // Subclass hook for game-specific objects, run after the shared factories and settings
        // defaults and before the AppConfig defaults below.
        createCardGameObjects();

        // Register any default values for our AppConfig
        this.appConfig.registerDefaultValue("AppiratorLaunchesUntilPrompt", 2);
        this.appConfig.registerDefaultValue("AppiratorDaysBeforeReminding", 3);
        this.appConfig.registerDefaultValue("AppiratorDaysUntilPromptKey", 7);
        this.appConfig.registerDefaultValue("AppiraterDaysBetweenInAppRatingRequests", 120);
        // Refresh is called only after all four defaults are registered.
        this.appConfig.refresh();

        buildGoogleApiClient();
    }

    /**
     * Setter through which the injector fills the field requested in onCreate; the two setters
     * below work the same way.
     */
    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setAdHelper(AdHelper adHelper) {
        this.adHelper = adHelper;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    protected abstract void createCardGameObjects();

    /**
     * Used by the anonymous AppsFlyer listener for its success message.
     */
    private final static Logger logger = LoggerFactory.getLogger("CardGameApplication");
}
