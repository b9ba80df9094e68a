package com.ixdaria.android.ads.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.applovin.mediation.ads.MaxAdView;
import com.galroren.json.JsonObject;
import com.google.android.gms.ads.AdView;
import com.ixdaria.android.AstarApplication;
import com.ixdaria.android.DebugDataHelper;
import com.ixdaria.android.ads.AdManagementObjectFactory;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.BannerAdConfiguration;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Banners through BannerAdController and the ad stand-ins: shown over the main activity while the
 * game is played, from the provider chosen by the "AdProvider" config value.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class BannerAdControllerTest {

    private AppConfig appConfig;
    private NotificationCenter notificationCenter;
    private final List<ActivityController<AstarActivity>> activities = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.ixdaria.hearts.lifecycle-process");
        appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        notificationCenter = DependencyInjector.getObjectWithGlobalId("NotificationCenter");

        // What the app has once its ad SDKs are up: the ad tracker and AdMob utilities, and the ad
        // management singleton.
        AdManagementObjectFactory.createObjects();
        AdManagementUtil.getSharedInstance();
    }

    @After
    public void tearDown() {
        for (ActivityController<AstarActivity> controller : activities) {
            controller.close();
        }
        DependencyInjector.reset();
    }

    /** Starts a main activity, which shows the banners. */
    private AstarActivity startMainActivity() {
        ActivityController<AstarActivity> controller = Robolectric.buildActivity(AstarActivity.class).setup();
        activities.add(controller);
        DependencyInjector.registerObject(controller.get(), "BannerAdActivity");
        return controller.get();
    }

    private BannerAdController controllerFor(String adProvider) {
        appConfig.registerDefaultValue("AdProvider", adProvider);
        DependencyInjector.registerObject(new BannerAdConfiguration());
        // Kept by the injector, as the app keeps it (the notification center holds it weakly).
        BannerAdController controller = new BannerAdController();
        DependencyInjector.registerObject(controller, "BannerAdController");
        return controller;
    }

    /** Posts the notification and lets the fades (500 ms) and the stand-ins' callbacks run. */
    private void post(String notificationName) {
        notificationCenter.postNotification(notificationName, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The banner tray that the controller laid over the activity's content, or null. */
    private static ViewGroup bannerTray(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof CoordinatorLayout) {
                return (ViewGroup) content.getChildAt(i);
            }
        }
        return null;
    }

    /** The AdTracker's record of loads reported by the given mediator ("admob" or "max"). */
    private static int loadsTrackedFor(String mediator) {
        DebugDataHelper debugDataHelper = DependencyInjector.getObjectWithGlobalId("DebugDataHelper");
        JsonObject adTrackerData = debugDataHelper.getDebugData("AdTracker");
        if (!adTrackerData.has("Events")) {
            return 0;
        }

        int loads = 0;
        for (Object line : adTrackerData.getJsonArray("Events").toList()) {
            if (line.toString().contains("AdDidLoadForMediator") && line.toString().contains("provider=" + mediator + " ")) {
                loads++;
            }
        }
        return loads;
    }

    @Test
    public void anAdMobBannerShowsDuringPlayAndIsKeptWhilePaused() {
        AstarActivity activity = startMainActivity();
        controllerFor("admob");

        post("GameplayDidStart");
        ViewGroup tray = bannerTray(activity);
        assertEquals(View.VISIBLE, tray.getVisibility());
        assertEquals(1.0f, tray.getAlpha(), 0.0f);
        assertEquals(2, tray.getChildCount());
        assertTrue(tray.getChildAt(0) instanceof ImageView);
        View banner = tray.getChildAt(1);
        assertTrue(banner instanceof AdView);
        assertEquals(1, loadsTrackedFor("admob"));

        post("GameplayDidPause");
        assertEquals(View.GONE, tray.getVisibility());
        assertSame(banner, tray.getChildAt(1));

        // The same banner comes back when play goes on, without another request.
        post("GameplayDidStart");
        assertEquals(View.VISIBLE, tray.getVisibility());
        assertSame(banner, tray.getChildAt(1));
        assertEquals(1, loadsTrackedFor("admob"));
    }

    @Test
    public void maxShowsItsBannerAndLoadsItAgainOnceTheAmazonBidHasFailed() {
        AstarActivity activity = startMainActivity();
        controllerFor("Max");

        post("GameplayDidStart");

        ViewGroup tray = bannerTray(activity);
        assertEquals(2, tray.getChildCount());
        assertTrue(tray.getChildAt(1) instanceof MaxAdView);
        // The banner loads as it is built, and once more after the (failed) Amazon bid.
        assertEquals(2, loadsTrackedFor("max"));
        assertEquals(0, loadsTrackedFor("admob"));
    }

    @Test
    public void anUnknownProviderShowsTheEmptyTray() {
        AstarActivity activity = startMainActivity();
        controllerFor("mopub");

        post("GameplayDidStart");

        ViewGroup tray = bannerTray(activity);
        assertEquals(View.VISIBLE, tray.getVisibility());
        assertEquals(1, tray.getChildCount());
        assertTrue(tray.getChildAt(0) instanceof ImageView);
        assertEquals(0, loadsTrackedFor("admob") + loadsTrackedFor("max"));
    }

    @Test
    public void aDestroyedActivityGivesUpItsBannerAndTheNextActivityGetsANewOne() {
        startMainActivity();
        controllerFor("admob");
        post("GameplayDidStart");

        // The main activity goes (the game pauses play as it pauses) and a new one comes.
        ActivityController<AstarActivity> first = activities.get(0);
        AdView firstBanner = (AdView) bannerTray(first.get()).getChildAt(1);
        first.pause();
        post("GameplayDidPause");
        first.stop().destroy();
        activities.remove(first);
        AstarActivity second = startMainActivity();

        post("GameplayDidStart");

        ViewGroup tray = bannerTray(second);
        assertEquals(View.VISIBLE, tray.getVisibility());
        assertEquals(1.0f, tray.getAlpha(), 0.0f);
        assertEquals(2, tray.getChildCount());
        assertTrue(tray.getChildAt(1) instanceof AdView);
        assertNotSame(firstBanner, tray.getChildAt(1));
        assertNull(firstBanner.getParent());
        assertEquals(2, loadsTrackedFor("admob"));
    }
}
