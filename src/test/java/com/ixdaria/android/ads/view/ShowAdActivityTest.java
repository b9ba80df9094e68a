/*
 * Drives ShowAdActivity on top of a running HeartsMainActivity and checks its list of rows. Ad
 * rows load a banner into one container, or a fullscreen ad whose events land in the AdTracker
 * debug data. Tool rows copy Firebase IDs to the clipboard and switch Amazon test mode. setUp
 * starts the main activity, then registers the ad config defaults, then builds the tester, so the
 * tester's rows come from a config that already holds AdsV3 and AdProvider. The helpers find a row
 * by its text through the adapter, tap it or press its button, and idle the main looper so posted
 * work runs before anything is asserted.
 */
package com.ixdaria.android.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.ads.AdRegistration;
import com.applovin.mediation.ads.MaxAdView;
import com.galroren.json.JsonObject;
import com.google.android.gms.ads.AdView;
import com.ixdaria.android.DebugDataHelper;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.RawResourceReader;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The ad tester that the debug screen's "Ad Tester v2" opens: the configured ad rows, SDK
 * information and tool actions, run against the ad and Firebase stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowAdActivityTest {

    /**
     * Controller of the host app's main activity, kept so tearDown can close it after the tester.
     */
    private ActivityController<HeartsMainActivity> main;
    private ActivityController<ShowAdActivity> controller;
    private ShowAdActivity tester;
    /**
     * The tester's ad type list; every helper reads rows through its adapter rather than the
     * laid-out children, so a row that is off screen can still be reached.
     */
    private ListView list;

    @Before
    public void setUp() {
        // The running app, whose ad management is up.
        main = HeartsAppTestSupport.startMainActivity();
        // Runs before the tester is built, so the config already holds AdsV3 and AdProvider when
        // setup() creates the activity; the expected "Ad Provider: max" row reflects the value
        // registered here.
        registerAdConfigDefaults();
        controller = Robolectric.buildActivity(ShowAdActivity.class).setup();
        tester = controller.get();
        list = tester.findViewById(R.id.ad_type_list_view);
    }

    /**
     * The ad config defaults, which AdManagementUtil registers when it is first made. It is a
     * process singleton: in this JVM an earlier test's app may have made it, so this app's config
     * gets them here, as it would register them.
     */
    static void registerAdConfigDefaults() {
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        // The bundled default_ad_config JSON is parsed and registered as a Map, next to the plain
        // string "max" for AdProvider, in whichever AppConfig the injector currently holds.
        String adConfig = RawResourceReader.readTextFileFromRawResource(RuntimeEnvironment.getApplication(), R.raw.default_ad_config);
        appConfig.registerDefaultValue("AdsV3", new JsonObject(adConfig).toMap());
        appConfig.registerDefaultValue("AdProvider", "max");
    }

    @After
    public void tearDown() {
        controller.close();
        main.close();
        // Reset comes after both activities are closed, so the next test gets fresh injector
        // singletons.
        DependencyInjector.reset();
    }

    /**
     * Asks the adapter for a new view with no recycled view to reuse, so any position works
     * regardless of what the ListView has laid out.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int position) {
        return ((TextView) row(position).findViewById(R.id.ad_type_text)).getText().toString();
    }

    /**
     * Linear search that returns the first match, so only the earliest of several rows with the
     * same text (such as the empty separator rows) can be reached; throwing AssertionError fails
     * the test when no row matches.
     */
    private int rowNamed(String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(i).equals(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Clicks through the ListView so its item click listener fires, passing the position as the id
     * as well, then idles the main looper so work posted by the click has run before the caller
     * asserts.
     */
    private void tap(String rowText) {
        int position = rowNamed(rowText);
        list.performItemClick(row(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the row's action button rather than the row itself; the visibility assertion makes a
     * row with no action fail here instead of silently doing nothing.
     */
    private void pressAction(String rowText) {
        Button action = row(rowNamed(rowText)).findViewById(R.id.ad_type_action_button);
        assertEquals(View.VISIBLE, action.getVisibility());
        action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the string form of the recorded Events list so callers can search it for an event
     * line; if nothing has been recorded it returns an empty string, which contains no event.
     */
    private static String adTrackerEvents() {
        DebugDataHelper debugDataHelper = DependencyInjector.getObjectWithGlobalId("DebugDataHelper");
        JsonObject adTrackerData = debugDataHelper.getDebugData("AdTracker");
        return adTrackerData.has("Events") ? adTrackerData.getJsonArray("Events").toList().toString() : "";
    }

    @Test
    public void theAdRowsShowTheStandInsAds() {
        // Collects every row's text, separators included, in adapter order.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(i));
        }
        // The configured ad rows first, then the SDK information and the tools.
        assertEquals(Arrays.asList("admob - banner - default", "admob - fullscreen - default", "max - banner - default", "max - fullscreen - default", "", "Ad Provider: max"), rows.subList(0, 6));
        // Counting back from the size keeps this check independent of how many rows lie between
        // the provider row and the tools.
        assertEquals(Arrays.asList("", "Firebase Auth Token (For A/B Testing Experiments)", "Firebase Installation ID (For Remote Config)", "Force Firebase Config Refresh", "", "Amazon Test Mode"), rows.subList(rows.size() - 6, rows.size()));

        // The one container that banner rows fill; each banner tap is checked by its child count
        // and the child's type.
        ViewGroup bannerSlot = tester.findViewById(R.id.banner_ad_view_container);
        tap("admob - banner - default");
        assertEquals(1, bannerSlot.getChildCount());
        assertTrue(bannerSlot.getChildAt(0) instanceof AdView);

        // One banner at a time.
        tap("max - banner - default");
        // Still one child after the second tap, so the MAX banner replaced the AdMob banner
        // instead of being added beside it.
        assertEquals(1, bannerSlot.getChildCount());
        assertTrue(bannerSlot.getChildAt(0) instanceof MaxAdView);

        tap("admob - fullscreen - default");
        // Fullscreen rows are checked by substring against the AdTracker event text; the double
        // space in the MAX line is part of the expected text.
        assertTrue(adTrackerEvents().contains("AdDidLoadForMediator adType=fullscreen provider=admob"));
        tap("max - fullscreen - default");
        assertTrue(adTrackerEvents().contains("AdDisplayed  adType=fullscreen provider=max"));
        // No load failed.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theToolRowsCopyTheFirebaseIdsAndSwitchAmazonToTestMode() {
        // Each tool check reads the first item of the current primary clip, so every press must
        // replace the clip left by the one before it.
        ClipboardManager clipboard = (ClipboardManager) tester.getSystemService(Context.CLIPBOARD_SERVICE);

        pressAction("Firebase Installation ID (For Remote Config)");
        assertEquals("local-installation-id", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pressAction("Firebase Auth Token (For A/B Testing Experiments)");
        assertEquals("local-installation-auth-token", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Nothing is asserted after this press: pressAction still checks that the button is
        // visible and that pressing it throws nothing.
        pressAction("Force Firebase Config Refresh");

        // Test mode is turned off first, so the assertion below passes only if pressing the row
        // turned it on.
        AdRegistration.enableTesting(false);
        pressAction("Amazon Test Mode");
        assertTrue(AdRegistration.isTestMode());
    }
}
