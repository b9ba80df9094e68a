/*
 * Decides when Appirater.appLaunched shows a UserSatisfactionDialog by writing its
 * SharedPreferences file directly (versioncode, launch_count, date_firstlaunch, dontshow,
 * date_lastrating) and then counting the prompts shown. One test runs the full main screen,
 * answers the prompt with the highest choice, and checks analytics events, the stored satisfaction
 * value and the rating keys. The other two tests call appLaunched on a bare AstarActivity.
 * Controllers are closed newest first and the injector is reset after each test.
 */
package com.ixdaria.cardgame.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.analytics.DelegatingAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.view.UserSatisfactionDialog;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * When the rating prompt (UserSatisfactionDialog) comes up: after enough launches and days since
 * the first launch of this version, and not again once the user has answered, until the next
 * version and, after a rating, the configured spacing between rating requests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppiraterTest {

    /**
     * One day, 86,400,000 ms, used to backdate first launches and ratings.
     */
    private static final long Day = TimeUnit.DAYS.toMillis(1);

    /** The version code of this build (the manifest's). */
    private static final int VersionCode = 1;

    /**
     * Activities started by a test, closed in reverse in tearDown.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Event names recorded by the analytics added in the first test.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).close();
        }
        DependencyInjector.reset();
    }

    private static SharedPreferences appiraterPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.ixdaria.hearts.appirater", Context.MODE_PRIVATE);
    }

    /** What the earlier launches of this version left. */
    private static void launchedBefore(long launches, long firstLaunchDaysAgo) {
        // Overwrites three keys in one synchronous commit and leaves the others alone; for
        // example, (4, 2) stores a count of 4 and a first launch 172,800,000 ms before now, under
        // the current version code, so the next launch counts as the same version.
        appiraterPrefs().edit()
                .putInt("versioncode", VersionCode)
                .putLong("launch_count", launches)
                .putLong("date_firstlaunch", System.currentTimeMillis() - firstLaunchDaysAgo * Day)
                .commit();
    }

    /**
     * Counts every UserSatisfactionDialog shown so far; launch compares the count before and after
     * a call.
     */
    private static int promptsShown() {
        int prompts = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof UserSatisfactionDialog) {
                prompts++;
            }
        }
        return prompts;
    }

    private static UserSatisfactionDialog shownPrompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the newest dialog is a prompt that is still showing, which makes it usable
        // as a poll condition.
        return (dialog instanceof UserSatisfactionDialog && dialog.isShowing()) ? (UserSatisfactionDialog) dialog : null;
    }

    /** A launch, as the main screen reports it once it shows; true when it prompted. */
    private boolean launch(AstarActivity activity) {
        int before = promptsShown();
        // Each call is one launch as Appirater sees it.
        Appirater.appLaunched(activity);
        boolean prompted = promptsShown() > before;
        if (prompted) {
            // Dismissed so the next launch starts with no prompt open.
            ShadowDialog.getLatestDialog().dismiss();
        }
        return prompted;
    }

    private AstarActivity screen() {
        // A bare activity is enough to host the prompt without the main screen.
        ActivityController<AstarActivity> controller = Robolectric.buildActivity(AstarActivity.class).setup();
        controllers.add(controller);
        return controller.get();
    }

    @Test
    public void aLaunchAWeekAfterTheFirstPromptsAndAHighRatingOpensTheInAppReview() throws Exception {
        // One earlier launch, eight days ago; the main screen's launch becomes the second, which
        // the stored count of 2 below confirms.
        launchedBefore(1, 8);
        ((DelegatingAnalytics) DependencyInjector.getObjectWithGlobalId("Analytics")).addAnalytics(new Analytics() {
            @Override
            public void trackEvent(String name, Map<String, Object> params) {
                events.add(name);
            }

            @Override
            public void cacheEvent(String name, Map<String, Object> params) {
            }

            @Override
            public void trackError(String errorId, Map<String, Object> details) {
            }

            @Override
            public void trackError(String errorId) {
            }

            @Override
            public void setUserProperty(String name, String value) {
            }
        });

        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        controllers.add(main);
        // Polls until a prompt shows, up to a limit of 15000.
        assertTrue("no rating prompt", HeartsAppTestSupport.runUntil(() -> shownPrompt() != null, 15000));
        // Taken before the answer, so it is a lower bound for the stored date_lastrating.
        long answered = System.currentTimeMillis();

        shownPrompt().findViewById(R.id.buttonLoveIt).performClick();
        HeartsAppTestSupport.run(200);

        assertTrue(events.contains("UserSatisfaction/Rated"));
        assertTrue(events.contains("UserSatisfaction/InAppReviewFlowCompleted"));
        AppKeyValueStore keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        // The highest answer is stored as 4, both as the current value and in the history under
        // "1.0".
        assertEquals(4, keyValueStore.getInt("UserSatisfaction.Value"));
        Map<?, ?> history = keyValueStore.getObject("UserSatisfaction.History");
        assertEquals(4, ((Number) history.get("1.0")).intValue());
        assertTrue(appiraterPrefs().getBoolean("rateclicked", false));
        assertTrue(appiraterPrefs().getLong("date_lastrating", 0) >= answered);
        assertEquals(2, appiraterPrefs().getLong("launch_count", 0));

        // Rated: no more prompts in this version.
        assertFalse(launch(main.get()));
    }

    @Test
    public void thePromptWaitsForTheConfiguredLaunchesAndDays() {
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        // Three launches and two days are required here, in place of the defaults.
        appConfig.registerDefaultValue(Appirater.LaunchesUntilPromptKey, 3);
        appConfig.registerDefaultValue(Appirater.DaysUntilPromptKey, 2);
        AstarActivity screen = screen();

        // The first launch of this version starts the count and the days.
        assertFalse(launch(screen));
        assertEquals(VersionCode, appiraterPrefs().getInt("versioncode", 0));
        assertEquals(1, appiraterPrefs().getLong("launch_count", 0));
        long firstLaunch = appiraterPrefs().getLong("date_firstlaunch", 0);
        // The first launch time lies within the last day.
        assertTrue(firstLaunch > System.currentTimeMillis() - Day);

        assertFalse(launch(screen));
        // Enough launches, but not enough days.
        assertFalse(launch(screen));
        // Later launches of the same version keep the first launch time.
        assertEquals(firstLaunch, appiraterPrefs().getLong("date_firstlaunch", 0));

        launchedBefore(3, 1);
        // With 3 earlier launches but only one day since the first, there is still no prompt.
        assertFalse(launch(screen));

        // Two days on: prompted at every launch until answered.
        launchedBefore(4, 2);
        assertTrue(launch(screen));
        // Dismissing the prompt in launch is not an answer, so the next launch prompts again.
        assertTrue(launch(screen));

        // Enough days, but too few launches.
        launchedBefore(1, 30);
        // Thirty days, but only one earlier launch.
        assertFalse(launch(screen));
    }

    @Test
    public void anAnswerStopsThePromptsUntilTheNextVersionAndARatingForTheConfiguredDays() {
        AstarActivity screen = screen();
        launchedBefore(5, 30);

        // Declined (a low rating, or the prompt cancelled).
        appiraterPrefs().edit().putBoolean("dontshow", true).commit();
        // With dontshow set, there is no prompt even with 5 launches over 30 days.
        assertFalse(launch(screen));

        // An update starts over: count and days from the first launch of the new version.
        appiraterPrefs().edit().putInt("versioncode", VersionCode - 1).commit();
        // A stored version below the current one resets the record, and this launch does not
        // prompt.
        assertFalse(launch(screen));
        assertFalse(appiraterPrefs().getBoolean("dontshow", true));
        assertEquals(1, appiraterPrefs().getLong("launch_count", 0));
        assertTrue(appiraterPrefs().getLong("date_firstlaunch", 0) > System.currentTimeMillis() - Day);

        // Rated 100 days ago, in an earlier version: not before 120 days (the default spacing).
        launchedBefore(5, 30);
        appiraterPrefs().edit().putLong("date_lastrating", System.currentTimeMillis() - 100 * Day).commit();
        // Launch count and days are met, and dontshow was cleared by the reset, so only the rating
        // spacing blocks the prompt.
        assertFalse(launch(screen));

        appiraterPrefs().edit().putLong("date_lastrating", System.currentTimeMillis() - 121 * Day).commit();
        // 121 days is past the 120-day spacing, so the prompt shows.
        assertTrue(launch(screen));
    }
}
