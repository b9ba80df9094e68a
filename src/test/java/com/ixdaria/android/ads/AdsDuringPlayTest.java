/*
 * Drives one autoplayed single-player hand in Robolectric and checks the ads around it. It checks
 * that a Max banner appears once play starts, that the banner hides when the scores show, and that
 * pressing continue shows an interstitial whose dismissal restarts play under the banner. Evidence
 * comes from three places: the view tree through bannerTray and bannerShown, the AdTracker debug
 * log through trackedEvents, and the notification names a recorder collects. setUp and tearDown
 * drop the AdManagementUtil shared instance, and tearDown also clears the static autoplay flag and
 * the injector, so nothing carries into later tests.
 */
package com.ixdaria.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.galroren.json.JsonObject;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.DebugDataHelper;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Ads in a single-player game, with ads on (nothing bought) and the default provider (Max) through
 * the ad stand-ins: the banner during play, and the interstitial that the end of a hand shows
 * before the game goes on; the AdTracker records them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsDuringPlayTest {

    /**
     * Kept as a field so tearDown can close the activity even when an assertion fails partway
     * through the test.
     */
    private ActivityController<HeartsMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AdManagementUtilTest.forgetSharedInstance();
    }

    @After
    public void tearDown() throws Exception {
        CardGameDebugConstants.ForceAutoplay = false;
        // Null when the test failed before the main activity was started.
        if (controller != null) {
            controller.close();
        }
        AdManagementUtilTest.forgetSharedInstance();
        DependencyInjector.reset();
    }

    /** The banner tray that BannerAdController lays over the main activity's content. */
    private static ViewGroup bannerTray(HeartsMainActivity activity) {
        // Only the direct children of the content view are searched, and the first
        // CoordinatorLayout wins; the result is null before the tray has been added.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof CoordinatorLayout) {
                return (ViewGroup) content.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean bannerShown(HeartsMainActivity activity) {
        ViewGroup tray = bannerTray(activity);
        // Shown means a visible tray holding exactly two children, the second being a MaxAdView; a
        // tray with one child, or one that is GONE, counts as not shown.
        return tray != null && tray.getVisibility() == View.VISIBLE && tray.getChildCount() == 2 && tray.getChildAt(1) instanceof MaxAdView;
    }

    /** The AdTracker's events, without their counters and times. */
    private static List<String> trackedEvents() {
        DebugDataHelper debugDataHelper = DependencyInjector.getObjectWithGlobalId("DebugDataHelper");
        JsonObject adTrackerData = debugDataHelper.getDebugData("AdTracker");
        List<String> events = new ArrayList<>();
        for (Object line : adTrackerData.getJsonArray("Events").toList()) {
            // The prefix pattern drops a leading counter and parenthesised part, and runs of
            // whitespace collapse to one space; for example "#3 (x): AdLoaded  adType=Fullscr
            // provider=max" becomes "AdLoaded adType=Fullscr provider=max".
            events.add(line.toString().replaceFirst("^#\\d+ \\([^)]*\\): ", "").replaceAll("\\s+", " ").trim());
        }
        return events;
    }

    @Test
    public void aBannerShowsDuringPlayAndTheInterstitialAtTheHandsEndLetsTheGameGoOn() throws Exception {
        controller = HeartsAppTestSupport.startMainActivity();
        HeartsMainActivity activity = controller.get();
        AppKeyValueStore keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        // These settings and the autoplay flag are written before the single-player button is
        // pressed, so the hand is played under them.
        keyValueStore.setInt("ASGameSpeedKey", 100);
        keyValueStore.setBoolean("ASPassCardsKey", false);
        CardGameDebugConstants.ForceAutoplay = true;
        NotificationCenter notificationCenter = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
        // One recorder hears both notifications; its names list later shows their order.
        AdManagementUtilTest.Recorder recorder = new AdManagementUtilTest.Recorder();
        notificationCenter.addObserver(recorder, "record", "FullscreenAdWillShow");
        notificationCenter.addObserver(recorder, "record", "GameplayDidStart");
        // Gives the main activity 1000 ms of looper time to finish starting before the click.
        HeartsAppTestSupport.run(1000);

        activity.findViewById(R.id.buttonSinglePlayer).performClick();
        // runUntil reports whether the condition held within the limit, so the assertion fails if
        // no banner appears in time.
        assertTrue(HeartsAppTestSupport.runUntil(() -> bannerShown(activity), 5000));

        // The hand's end shows the scores, without the banner; the interstitial was loaded while
        // the hand was played.
        assertTrue(HeartsAppTestSupport.runUntil(activity::isScoresVisible, 60000));
        // A further 500 ms lets the banner's hiding finish before its visibility is read.
        HeartsAppTestSupport.run(500);
        assertEquals(View.GONE, bannerTray(activity).getVisibility());
        assertTrue(trackedEvents().contains("AdLoaded adType=Fullscr provider=max"));

        // Cleared so the later comparison sees only what the continue click causes.
        recorder.names.clear();
        activity.getSupportFragmentManager().findFragmentByTag("ScoreFragment").getView()
                .findViewById(R.id.continueButton).performClick();
        HeartsAppTestSupport.run(500);

        // The stand-in's interstitial shows and is dismissed; its callback lets play go on, under
        // the banner again.
        assertEquals(Arrays.asList("FullscreenAdWillShow", "GameplayDidStart"), recorder.names);
        List<String> events = trackedEvents();
        // indexOf finds the first activation; the display and deactivation must sit at the two
        // positions right after it, with no other event in between.
        int activated = events.indexOf("Activated adType=Fullscr provider=max");
        assertTrue(activated >= 0);
        assertEquals("AdDisplayed adType=fullscreen provider=max network=Stand-in", events.get(activated + 1));
        assertEquals("Deactivated adType=Fullscr provider=max", events.get(activated + 2));
        assertFalse(activity.isScoresVisible());
        assertTrue(activity.isReadyForGameplay());
        assertTrue(bannerShown(activity));
    }
}
