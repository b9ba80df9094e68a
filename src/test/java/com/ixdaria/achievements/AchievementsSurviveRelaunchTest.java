/*
 * Drives a hearts game end through the injector's AchievementManager, then builds the achievement
 * store again from the default shared preferences, the way a new launch would, to check what was
 * written out. nextLaunchDatabase wires a key-value store over those preferences, a persister over
 * the store and a database over the persister, then loads it. The test calls it twice: once after
 * the achievements are earned and once after the debug screen's reset item is clicked. Every step
 * goes through the one DependencyInjector registry, and tearDown clears that registry after the
 * test.
 */
package com.ixdaria.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.ixdaria.achievements.persistence.LocalAchievementPersister;
import com.ixdaria.android.SharedPreferencesAppKeyValueStore;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsGameOptions;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.view.DebugActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.cardgame.ui.HeartsUIHumanPlayer;
import com.ixdaria.notification.Notification;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * In the app: a single-player game won with no points earns Perfection (and a win towards
 * Champion). What the next launch reads from the same preferences, through a new key-value store,
 * persister and database, still has them, with the date earned; after the debug screen's "Reset
 * Achievements" it has them no more.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementsSurviveRelaunchTest {

    @After
    public void tearDown() {
        // Clears what the test registered, so LocalPlayer and the injector's achievement objects
        // do not carry into the next test.
        DependencyInjector.reset();
    }

    @Test
    public void earnedAchievementsAreReadByTheNextLaunchUntilTheDebugReset() throws Exception {
        Player me = new HeartsUIHumanPlayer();
        List<Player> players = Arrays.asList(me, new Player(), new Player(), new Player());
        // The local player sits at index 0, so index 0 of the scores below is the score the
        // observers judge as this player's.
        DependencyInjector.registerObject(me, "LocalPlayer");
        HeartsGame game = new HeartsGame(players, new HeartsGameOptions());
        // Final scores are written into the private scores field by reflection instead of by
        // playing hands: index 0 gets 0, the lowest, so the local player wins with no points.
        Field scores = HeartsGame.class.getDeclaredField("scores");
        scores.setAccessible(true);
        scores.set(game, new int[] { 0, 40, 60, 103 });

        // The manager and database come from the injector, so earning and the first read use the
        // objects the app itself would get.
        AchievementManager achievementManager = DependencyInjector.getObjectWithGlobalId("AchievementManager");
        achievementManager.achievementsEarnedFromNotification(new Notification("GameDidEndNotification", game, null));
        AchievementDatabase database = DependencyInjector.getObjectWithGlobalId("AchievementDatabase");
        // Kept to compare with the reloaded date, which must match to the millisecond for Date
        // equality.
        Date dateEarned = database.getAchievementForId("perfection").getDateEarned();
        assertNotNull(dateEarned);

        // A separate database that shares nothing in memory with database, so these checks pass
        // only if the data reached the preferences.
        AchievementDatabase nextLaunch = nextLaunchDatabase();
        Achievement perfection = nextLaunch.getAchievementForId("perfection");
        assertEquals(1.0, perfection.getProgress(), 0.0);
        assertEquals(dateEarned, perfection.getDateEarned());
        assertEquals(AchievementType.Elite, perfection.getType());
        // Read through Number because only the value matters here, not the boxed type the reload
        // produces.
        assertEquals(1L, ((Number) nextLaunch.getAchievementForId("champion").getUserData().get("GamesWon")).longValue());

        ActivityController<DebugActivity> debug = Robolectric.buildActivity(DebugActivity.class).setup();
        ListView items = debug.get().findViewById(R.id.debug_list_view);
        // Renders each adapter row and reads its debug_text label to find the position of "Reset
        // Achievements"; reset stays -1 if no label matches.
        int reset = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((TextView) items.getAdapter().getView(i, null, items).findViewById(R.id.debug_text)).getText().toString().equals("Reset Achievements")) {
                reset = i;
            }
        }
        // The shadow ListView runs the item's click handling as a user tap would.
        shadowOf(items).performItemClick(reset);

        // Read again through a fresh chain, so the checks see what the reset left in the
        // preferences.
        AchievementDatabase afterReset = nextLaunchDatabase();
        assertEquals(0.0, afterReset.getAchievementForId("perfection").getProgress(), 0.0);
        assertNull(afterReset.getAchievementForId("perfection").getDateEarned());
        // After the reset, GamesWon is absent from the user data rather than set to 0.
        assertNull(afterReset.getAchievementForId("champion").getUserData().get("GamesWon"));

        // Takes the activity through its lifecycle to the end before tearDown resets the injector.
        debug.close();
    }

    /** The achievements as a new launch of the app reads them from the default preferences. */
    private static AchievementDatabase nextLaunchDatabase() {
        // Each piece is wired before the next one takes it: the preferences go into the store, the
        // store into the persister, and the persister into the database. Only then does
        // loadAchievements read.
        SharedPreferencesAppKeyValueStore keyValueStore = new SharedPreferencesAppKeyValueStore();
        keyValueStore.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        LocalAchievementPersister persister = new LocalAchievementPersister();
        persister.setAppKeyValueStore(keyValueStore);

        AchievementDatabase database = new AchievementDatabase();
        database.addAchievementPersister(persister);
        database.loadAchievements();
        return database;
    }
}
