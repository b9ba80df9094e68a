/*
 * Drives DebugActivity's list over a running main screen and checks, row by row, both the titles
 * and what tapping each row does. Each tap clicks a freshly inflated row and then idles the main
 * looper, so started activities, dialogs and fragments exist before the assertions. The rows are
 * exercised in list order, and several depend on state set just before them: the store flags
 * preset for the reset row, the achievement given progress for the achievement reset, and a
 * fragment callback registered on the main screen before the reveal row. The verbose-logging
 * switch is toggled both ways and left as found. Controllers are collected so tearDown closes them
 * newest first.
 */
package com.ixdaria.cardgame.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.applovin.sdk.AppLovinSdk;
import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementDatabase;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.ui.AchievementDisplayDelegate;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.ads.view.ShowAdActivity;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The debug screen that the help page's hidden entry opens: its rows and what each does, against
 * the SDK stand-ins (the store answers unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    /**
     * Every controller the test starts, in start order.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        // Walking backwards closes the debug screen before the main activity under it.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).close();
        }
        DependencyInjector.reset();
    }

    /**
     * Asks the adapter for a new view at that position (no view to reuse), so a row's title and
     * switch can be read without the ListView laying out its children.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(ListView list, int position) {
        // The position also serves as the item id; idling afterwards lets whatever the click
        // posted run before the caller asserts.
        list.performItemClick(row(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDebugRowsRunTheirActions() {
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        controllers.add(main);
        // The main activity is started first because the reveal row shows its message in the main
        // screen's fragment manager.
        ActivityController<DebugActivity> debugController = Robolectric.buildActivity(DebugActivity.class).setup();
        controllers.add(debugController);
        DebugActivity debug = debugController.get();
        ListView list = debug.findViewById(R.id.debug_list_view);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.debug_text)).getText().toString());
        }
        // The order matters: the taps below address rows by these positions, 0 through 8.
        assertEquals(Arrays.asList("Ad Tester v2", "AdMob Ad Inspector", "Max Mediation Debugger", "Purchase Remove Ads iAP",
                "Reset Remove Ads iAP", "Test Reveal Message View", "Force Crash", "Reset Achievements", "Applovin Verbose Logging"), titles);
        // Row 0 hides its switch, while row 8 shows one and is checked further down.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.debug_switch).getVisibility());

        tap(list, 0);
        Intent adTester = shadowOf(debug).getNextStartedActivity();
        assertEquals(ShowAdActivity.class.getName(), adTester.getComponent().getClassName());

        // The AdMob stand-in has no inspector and says so.
        tap(list, 1);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The AdMob stand-in has no ad inspector.", shadowOf(error).getMessage().toString());
        error.dismiss();

        // Tapped only to show the click completes without throwing; nothing is asserted for it.
        tap(list, 2);

        // The store stand-in refuses the purchase: ads stay.
        AppKeyValueStore keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        tap(list, 3);
        assertFalse(keyValueStore.getBoolean("AdvertisingRemovedKey"));

        // Both flags are preset so row 4 visibly clears them: the boolean returns to false and the
        // temporary end date, one day ahead (86400000 ms), is removed.
        keyValueStore.setBoolean("AdvertisingRemovedKey", true);
        keyValueStore.setObject("ASTemporaryRemoveAdsEndDate", new Date(System.currentTimeMillis() + 86400000L));
        tap(list, 4);
        assertFalse(keyValueStore.getBoolean("AdvertisingRemovedKey"));
        assertNull(keyValueStore.getObject("ASTemporaryRemoveAdsEndDate"));

        // The sample achievement revealed over the main screen (its animations end at once here).
        List<String> revealed = new ArrayList<>();
        // Registered before the tap; passing false watches only fragments held directly by this
        // manager. It collects the label of each fragment tagged "RevealMessage".
        main.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle savedInstanceState) {
                if ("RevealMessage".equals(fragment.getTag())) {
                    revealed.add(((TextView) view.findViewById(com.ixdaria.android.R.id.label)).getText().toString());
                }
            }
        }, false);
        tap(list, 5);
        AchievementDisplayDelegate achievementDisplay = DependencyInjector.getObjectWithGlobalId("AchievementDisplayDelegate");
        // Exactly one message was revealed, showing the title the display delegate gives for
        // "trickster".
        assertEquals(Arrays.asList(achievementDisplay.getTitleForAchievementId("trickster")), revealed);

        // The crash row's exception escapes the looper idle inside tap. fail() throws an
        // AssertionError, which this catch does not take, so a missing crash still fails the test.
        try {
            tap(list, 6);
            fail("no crash");
        } catch (RuntimeException crash) {
            assertEquals("ManualCrashTest", crash.getMessage());
        }

        AchievementDatabase achievements = DependencyInjector.getObjectWithGlobalId("AchievementDatabase");
        Achievement trickster = achievements.getAchievementForId("trickster");
        // Bronze level and 0.4 progress are saved first so the reset row is seen bringing them
        // back to Unearned and 0.0.
        trickster.setLevel(AchievementLevel.Bronze);
        trickster.setProgress(0.4);
        achievements.updateAchievement(trickster);
        tap(list, 7);
        assertEquals(AchievementLevel.Unearned, achievements.getAchievementForId("trickster").getLevel());
        assertEquals(0.0, achievements.getAchievementForId("trickster").getProgress(), 0.0);

        Switch verbose = row(list, 8).findViewById(R.id.debug_switch);
        assertEquals(View.VISIBLE, verbose.getVisibility());
        // Compared with the SDK's current setting rather than a fixed value, since verbose logging
        // may start either on or off.
        boolean wasVerbose = AppLovinSdk.getInstance(debug).getSettings().isVerboseLoggingEnabled();
        assertEquals(wasVerbose, verbose.isChecked());
        verbose.setChecked(!wasVerbose);
        assertEquals(!wasVerbose, AppLovinSdk.getInstance(debug).getSettings().isVerboseLoggingEnabled());
        // Switching back puts the SDK setting as it was found.
        verbose.setChecked(wasVerbose);
        assertEquals(wasVerbose, AppLovinSdk.getInstance(debug).getSettings().isVerboseLoggingEnabled());
    }
}
