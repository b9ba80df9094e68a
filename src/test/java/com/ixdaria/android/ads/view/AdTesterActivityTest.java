/*
 * Exercises the ad tester's selection screen and its tester screen in Robolectric. setUp starts
 * the Hearts main activity, registers the ad config defaults and constructs AdTesterConfigServer.
 * That class answers downloads later on the main looper, so every helper idles the looper after
 * starting an activity or tapping a row. One test checks the selection list's rows, the tool rows
 * that switch Amazon modes and show toasts, and the rows that start nothing. The other follows a
 * Leaderboard row's intent into AdTesterActivity, shows a banner in a CoordinatorLayout tray, then
 * reads and shares the ad tracker log.
 */
package com.ixdaria.android.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.volley.NoConnectionError;
import com.amazon.device.ads.AdRegistration;
import com.applovin.mediation.ads.MaxAdView;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.TestAdUnitMetadata;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The older ad tester (no screen starts it): the selection of test units downloaded from the ad
 * tester config server, and the tester screen that shows a unit's banner through the banner
 * controller and the ad stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTesterActivityTest {

    /** Stands in for the ad tester config server (adtester-config.example): one test unit. */
    public static class AdTesterConfigServer extends NetworkUtils {
        /**
         * The parameters and post flag are ignored; only the URL decides the answer.
         */
        @Override
        public void downloadUtf8StringFromUrl(final String url, Map<String, String> parameters, boolean post, final Utf8CompletionHandler handler) {
            // The answer is posted to the main looper rather than given at once, so the handler
            // runs only when a test idles the looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Only a request starting with the Android tester config address gets data; any
                // other URL fails with NoConnectionError.
                if (url.startsWith("https://adtester-config.example/adtester?platform=android")) {
                    // A single entry named House with four unit fields, which is why "MoPub /
                    // House" appears under both the Leaderboard and Fullscreen sections.
                    handler.onSuccess("[{\"name\": \"House\", \"adUnit320x50\": \"b-small\", \"adUnit728x90\": \"b-large\", "
                            + "\"adUnit480x320\": \"f-small\", \"adUnit1024x768\": \"f-large\"}]");
                } else {
                    handler.onFailure(url, new NoConnectionError());
                }
            });
        }
    }

    /**
     * Every controller started, the main activity first; the wildcard lets it hold both the main
     * and the tester activities.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        controllers.add(HeartsAppTestSupport.startMainActivity());
        ShowAdActivityTest.registerAdConfigDefaults();
        // The instance is not kept here; any effect it has comes from its construction.
        new AdTesterConfigServer();
    }

    @After
    public void tearDown() {
        // Closed in reverse start order, so tester screens go before the main activity they were
        // started over.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).close();
        }
        DependencyInjector.reset();
    }

    private <T extends android.app.Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        // Delivers the posted download answer, so the list is filled before the activity is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static View row(ListView list, int position) {
        // Builds the row from the adapter with no view to reuse, so it does not depend on the list
        // having laid that row out.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    private static void tap(ListView list, String rowText) {
        int position = rows(list).indexOf(rowText);
        // The position doubles as the item id.
        list.performItemClick(row(list, position), position, position);
        // Lets the click's effects, such as toasts and started activities, land before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The selection screen, and what its row for the given kind of unit starts. */
    private Intent selectUnit(String section) {
        AdTesterSelectionActivity selection = start(AdTesterSelectionActivity.class, null);
        ListView list = selection.findViewById(R.id.ad_tester_selection_list_view);
        // A unit row directly follows its section header; for example "Leaderboard" at 0 gives row
        // 1, and "Fullscreen" at 2 gives row 3.
        int position = rows(list).indexOf(section) + 1;
        assertEquals("MoPub / House", rows(list).get(position));
        list.performItemClick(row(list, position), position, position);
        // The shadow records the intent the click started without launching it, so the caller can
        // start it itself.
        return shadowOf(selection).getNextStartedActivity();
    }

    @Test
    public void theSelectionListsTheDownloadedUnitsAndItsTools() {
        AdTesterSelectionActivity selection = start(AdTesterSelectionActivity.class, null);
        ListView list = selection.findViewById(R.id.ad_tester_selection_list_view);

        assertEquals(Arrays.asList("Leaderboard", "MoPub / House", "Fullscreen", "MoPub / House", "SDKs", "IronSource AdQuality / 7.20.6",
                "Utils", "Amazon Test Mode", "Amazon Debug Mode", "IronSource Integrated?", "IronSource Request FS", "IronSource Show FS"), rows(list));
        assertEquals("Leaderboard", ((TextView) row(list, 0).findViewById(R.id.ad_tester_header_text_view)).getText().toString());

        // Testing is switched off first, so test mode being on afterwards can only come from the
        // tap.
        AdRegistration.enableTesting(false);
        tap(list, "Amazon Test Mode");
        assertTrue(AdRegistration.isTestMode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have enabled Amazon's Test Mode"));

        // These taps are only required to complete without throwing.
        tap(list, "IronSource Integrated?");
        tap(list, "IronSource Request FS");
        tap(list, "IronSource Show FS");

        // Headers and SDK rows open nothing.
        tap(list, "SDKs");
        tap(list, "IronSource AdQuality / 7.20.6");
        // Nothing was started by any tap in this test so far, the three tool rows above included.
        assertNull(shadowOf(selection).getNextStartedActivity());

        tap(list, "Amazon Debug Mode");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have enabled Example Studio's Amazon debug mode"));
    }

    @Test
    public void aBannerUnitIsShownOverTheTester() {
        Intent tester = selectUnit("Leaderboard");
        assertEquals(TestAdUnitMetadata.AdUnitType.Leaderboard, ((TestAdUnitMetadata) tester.getSerializableExtra("metadata")).adType);
        AdTesterActivity activity = start(AdTesterActivity.class, tester);
        assertEquals("MoPub - House - Leaderboard", activity.getSupportActionBar().getTitle().toString());

        activity.findViewById(R.id.ad_tester_test_button).performClick();
        // One second of looper time lets the banner's fade and its load callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_tester_refresh_debug_button).getVisibility());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Unlike the other bannerTray helpers, this loop keeps the last CoordinatorLayout found.
        ViewGroup tray = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof CoordinatorLayout) {
                tray = (ViewGroup) content.getChildAt(i);
            }
        }
        assertEquals(View.VISIBLE, tray.getVisibility());
        // The last child is checked because the banner is added after whatever the tray already
        // holds.
        assertTrue(tray.getChildAt(tray.getChildCount() - 1) instanceof MaxAdView);

        // The ad tracker's log of this session, on screen and shared as text.
        activity.findViewById(R.id.ad_tester_refresh_debug_button).performClick();
        String log = ((TextView) activity.findViewById(R.id.debugTextView)).getText().toString();
        // The log is passed as the failure message so a failing run prints what was recorded.
        assertTrue(log, log.contains("AdDidLoadForMediator adType=banner provider=max"));
        activity.findViewById(R.id.ad_tester_share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent, whose text must equal the log shown on screen.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(log, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
