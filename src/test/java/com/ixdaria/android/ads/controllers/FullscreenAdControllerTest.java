package com.ixdaria.android.ads.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.galroren.json.JsonObject;
import com.ixdaria.android.AstarApplication;
import com.ixdaria.android.DebugDataHelper;
import com.ixdaria.android.ads.AdManagementObjectFactory;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.FullscreenAdConfiguration;
import com.ixdaria.android.ads.FullscreenAdDelegate;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Interstitials through FullscreenAdController and the ad stand-ins: the provider chosen by the
 * "AdProvider" config value, and what the game is told when there is no ad to show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class FullscreenAdControllerTest {

    private AppConfig appConfig;
    private ActivityController<AstarActivity> activityController;

    private final List<Boolean> prepared = new ArrayList<>();
    private final List<Boolean> displayed = new ArrayList<>();
    private final List<String> dismissed = new ArrayList<>();
    private final List<String> delegateCalls = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.ixdaria.hearts.lifecycle-process");
        appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");

        // What the app has once its ad SDKs are up: the ad tracker and AdMob utilities, and the ad
        // management singleton.
        AdManagementObjectFactory.createObjects();
        AdManagementUtil.getSharedInstance();

        // The main activity shows the ads; a recorder stands in for it as the delegate that hears
        // when one shows and when it goes.
        activityController = Robolectric.buildActivity(AstarActivity.class).setup();
        DependencyInjector.registerObject(activityController.get(), "FullscreenAdActivity");
        DependencyInjector.registerObject(new FullscreenAdDelegate() {
            @Override
            public void fullscreenAdWillShow() {
                delegateCalls.add("willShow");
            }

            @Override
            public void fullscreenAdWasDismissed() {
                delegateCalls.add("wasDismissed");
            }
        }, "FullscreenAdDelegate");
        idle();
    }

    @After
    public void tearDown() {
        activityController.close();
        DependencyInjector.reset();
    }

    private FullscreenAdController controllerFor(String adProvider) {
        appConfig.registerDefaultValue("AdProvider", adProvider);
        DependencyInjector.registerObject(new FullscreenAdConfiguration());
        return new FullscreenAdController();
    }

    private static Map<String, Object> endOfGame() {
        Map<String, Object> requestContext = new HashMap<>();
        requestContext.put("RequestType", "EndOfGame");
        requestContext.put("AdContext", "EndOfGame");
        requestContext.put("Multiplayer", false);
        return requestContext;
    }

    private static Map<String, Object> endOfTrick(int tricksLeft) {
        Map<String, Object> requestContext = new HashMap<>();
        requestContext.put("RequestType", "EndOfTrick");
        requestContext.put("AdContext", "EndOfHand");
        requestContext.put("TricksLeft", tricksLeft);
        requestContext.put("Multiplayer", false);
        return requestContext;
    }

    private void tryShow(FullscreenAdController controller) {
        controller.tryShowFullscreenAd(Collections.singletonMap("AdContext", "EndOfGame"), displayed::add, () -> dismissed.add("dismissed"));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
    public void anAdMobInterstitialLoadsShowsAndIsDismissed() {
        FullscreenAdController controller = controllerFor("admob");

        controller.requestFullscreenAd(endOfGame(), prepared::add);
        idle();
        assertEquals(Collections.singletonList(true), prepared);
        assertEquals(1, loadsTrackedFor("admob"));

        // The stand-in shows the ad and closes it; the game goes on when it is dismissed.
        tryShow(controller);
        assertEquals(Collections.singletonList(true), displayed);
        assertEquals(Collections.singletonList("dismissed"), dismissed);
        assertTrue(delegateCalls.contains("willShow"));
        assertEquals("wasDismissed", delegateCalls.get(delegateCalls.size() - 1));
    }

    @Test
    public void maxLoadsItsInterstitialOnceTheAmazonBidHasFailed() {
        // Provider names match whatever their case.
        FullscreenAdController controller = controllerFor("MAX");

        // Amazon bids first for Max outside the EEA; its stand-in fails, and Max loads without it.
        controller.requestFullscreenAd(endOfGame(), prepared::add);
        idle();

        assertEquals(Collections.singletonList(true), prepared);
        assertEquals(1, loadsTrackedFor("max"));
        assertEquals(0, loadsTrackedFor("admob"));
    }

    @Test
    public void anUnknownProviderPreparesNoAdAndTheGameGoesOn() {
        FullscreenAdController controller = controllerFor("mopub");

        controller.requestFullscreenAd(endOfGame(), prepared::add);
        idle();
        assertEquals(Collections.singletonList(false), prepared);

        tryShow(controller);
        assertEquals(Collections.singletonList(false), displayed);
        assertEquals(Collections.emptyList(), dismissed);
        assertEquals(Collections.emptyList(), delegateCalls);
        assertEquals(0, loadsTrackedFor("admob") + loadsTrackedFor("max"));
    }

    @Test
    public void aFailedLoadAnswersTheGameAndALateLoadIsIgnored() {
        FullscreenAdController controller = controllerFor("admob");

        // The request goes to the provider; before its ad arrives, the provider reports that the
        // load failed.
        controller.requestFullscreenAd(endOfGame(), prepared::add);
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.onFullscreenAdFailedToLoad();
        assertEquals(Collections.singletonList(false), prepared);

        // A load the provider reports afterwards no longer counts.
        idle();
        assertEquals(Collections.singletonList(false), prepared);

        // Nothing to show: the game is told at once, and no dismissal follows.
        tryShow(controller);
        assertEquals(Collections.singletonList(false), displayed);
        assertEquals(Collections.emptyList(), dismissed);
    }

    @Test
    public void anEndOfTrickRequestLoadsOnlyWhenThePreloadNumberOfTricksIsLeft() {
        FullscreenAdController controller = controllerFor("admob");
        // Not sent by the config server here: the built-in preload point of 12 tricks left.
        assertEquals(12, new FullscreenAdConfiguration().getPreloadTricksCount());

        controller.requestFullscreenAd(endOfTrick(11), prepared::add);
        idle();
        controller.requestFullscreenAd(endOfTrick(12), prepared::add);
        idle();

        assertEquals(Arrays.asList(false, true), prepared);
        assertEquals(1, loadsTrackedFor("admob"));
    }
}
