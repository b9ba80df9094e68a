/*
 * Tests the satisfaction prompt, whether Appirater opens it on a qualifying launch or it is built
 * directly. Each test checks that the chosen rating is written to the key-value store and to its
 * per-version history, that Appirater's "dontshow" flag is set while "rateclicked" stays false,
 * and which follow-up dialog appears. Each test starts with a fresh AstarActivity. Teardown closes
 * that activity and resets the process-wide DependencyInjector, which also holds AppConfig.
 */
package com.ixdaria.cardgame.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.util.Appirater;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The answers to the rating prompt below the in-app review: a low rating asks for feedback by
 * e-mail, a rating lower than the last one only thanks; both stop the prompts and are remembered.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSatisfactionDialogTest {

    private ActivityController<AstarActivity> controller;
    private AstarActivity screen;
    private AppKeyValueStore keyValueStore;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(AstarActivity.class).setup();
        screen = controller.get();
        // Looked up after the activity is set up, so the assertions read the store instance that
        // the activity's code is given.
        keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
    }

    @After
    public void tearDown() {
        controller.close();
        // Runs after the activity is closed, so the next test's setup sees an empty registry.
        DependencyInjector.reset();
    }

    private static SharedPreferences appiraterPrefs() {
        // The file name must match the one Appirater reads, or the seeded launch state would never
        // take effect.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.ixdaria.hearts.appirater", Context.MODE_PRIVATE);
    }

    @Test
    public void aLowRatingAsksForFeedbackByMail() {
        // The launch that brings up the prompt: the second one, a week after the first.
        appiraterPrefs().edit()
                .putInt("versioncode", 1)
                .putLong("launch_count", 1)
                .putLong("date_firstlaunch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
                .commit();
        Appirater.appLaunched(screen);
        UserSatisfactionDialog prompt = (UserSatisfactionDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());

        // "Hate it" counts as rating 1, which the assertions below expect to find.
        prompt.findViewById(R.id.buttonHateIt).performClick();

        assertFalse(prompt.isShowing());
        assertEquals(1, keyValueStore.getInt("UserSatisfaction.Value"));
        // The history maps a version name to that version's rating. Reading through Number accepts
        // whatever numeric type the store gives back.
        assertEquals(1, ((Number) keyValueStore.<Map<?, ?>>getObject("UserSatisfaction.History").get("1.0")).intValue());
        assertTrue(appiraterPrefs().getBoolean("dontshow", false));
        // A low rating stops further prompts but never counts as having rated in the store.
        assertFalse(appiraterPrefs().getBoolean("rateclicked", false));

        AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We'd love to know how we can improve. Will you please send us some quick feedback?", shadowOf(request).getMessage().toString());
        request.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The activity start is posted to the main looper, so the looper must be idled before the
        // started intent can be read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("feedback@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback for Hearts Android, v1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aRatingBelowTheLastOneOnlyThanksEvenWhenHighEnoughForAReview() {
        // Launched before (Appirater keeps the screen); rated 4 in version 0.9.
        Appirater.appLaunched(screen);
        // Seeds a previous rating of 4. Picking 3 afterwards is then lower than the last rating,
        // which is the case under test.
        keyValueStore.setInt("UserSatisfaction.Value", 4);
        Map<String, Object> history = new HashMap<>();
        history.put("0.9", 4);
        keyValueStore.setObject("UserSatisfaction.History", history);

        UserSatisfactionDialog prompt = new UserSatisfactionDialog(screen);
        // The survey configured to ask for a review from "Like it" (3) up.
        Map<String, Object> survey = new HashMap<>();
        survey.put("AppStoreRatingRequestMinValue", 3);
        survey.put("FeedbackThankYouMessage", "Thanks!");
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        // Registered before show(), so the prompt has this survey config by the time the click is
        // handled.
        appConfig.registerDefaultValue("UserSatisfactionSurvey", survey);
        prompt.show();

        // "Like it" counts as 3. That meets the minimum of 3, but 3 < 4 means only the thank-you
        // message is shown.
        prompt.findViewById(R.id.buttonLikeIt).performClick();

        assertEquals("Thanks!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No review request is made, so "rateclicked" stays false.
        assertFalse(appiraterPrefs().getBoolean("rateclicked", false));
        assertTrue(appiraterPrefs().getBoolean("dontshow", false));
        assertEquals(3, keyValueStore.getInt("UserSatisfaction.Value"));
        Map<?, ?> remembered = keyValueStore.getObject("UserSatisfaction.History");
        // The earlier version's entry stays beside the new one for "1.0": 0.9 → 4 and 1.0 → 3.
        assertEquals(4, ((Number) remembered.get("0.9")).intValue());
        assertEquals(3, ((Number) remembered.get("1.0")).intValue());
    }
}
