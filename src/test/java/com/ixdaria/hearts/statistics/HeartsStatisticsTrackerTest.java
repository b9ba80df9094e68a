/*
 * Posts finished games to a HeartsStatisticsTracker and checks what it stores. The test registers
 * a SharedPreferences-backed key-value store, the local player and a time source stuck at zero.
 * Each play() builds a game, sets its final scores by reflection and posts the end-of-game
 * notification for the tracker. The stored counts are then read through a new
 * AppKeyValueStatisticsStore, the stats are reset, and the reset is checked through another new
 * store.
 */
package com.ixdaria.hearts.statistics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.ixdaria.android.SharedPreferencesAppKeyValueStore;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsGameOptions;
import com.ixdaria.cardgame.statistics.StatisticsStore;
import com.ixdaria.cardgame.ui.statistics.AppKeyValueStatisticsStore;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;
import com.galroren.util.TimeSource;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Finished games posted to a HeartsStatisticsTracker, recorded in an AppKeyValueStatisticsStore
 * over the app's key-value store (SharedPreferences), then reset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HeartsStatisticsTrackerTest {
    /**
     * The same four players are used in every game, and the local player is always seat 0, so the
     * first score passed to play() is its score.
     */
    private final Player me = new Player();
    private final List<Player> players = Arrays.asList(me, new Player(), new Player(), new Player());

    private SharedPreferencesAppKeyValueStore keyValueStore;
    private NotificationCenter notificationCenter;
    private HeartsStatisticsTracker tracker;

    @Before
    public void setUp() {
        keyValueStore = new SharedPreferencesAppKeyValueStore();
        keyValueStore.setSharedPreferences(RuntimeEnvironment.getApplication().getSharedPreferences("stats", Context.MODE_PRIVATE));
        DependencyInjector.registerObject(keyValueStore, "KeyValueStore");
        DependencyInjector.registerObject(me, "LocalPlayer");
        // Time always reads as 0, so nothing recorded depends on the clock.
        DependencyInjector.registerObject((TimeSource) () -> 0L, "TimeSource");
        notificationCenter = new SequentialNotifyingNotificationCenter();

        // The reference is dropped, so this store is constructed only for its side effects, before
        // the tracker.
        new AppKeyValueStatisticsStore();
        tracker = new HeartsStatisticsTracker();
    }

    @After
    public void tearDown() {
        DependencyInjector.reset();
    }

    @Test
    public void recordsWinsLossesStreaksAndPlacesUntilReset() throws Exception {
        // Single player: won, won (tied lowest: a win in 1st place), lost in 3rd, lost in 4th;
        // multiplayer: one win.
        play(false, 20, 60, 70, 100);
        // The local player's 30 ties the lowest score, and a tie for lowest counts as a win in 1st
        // place. The next two games leave the local player 3rd (two lower scores) and then 4th.
        play(false, 30, 30, 50, 100);
        play(false, 60, 20, 40, 100);
        play(false, 100, 20, 40, 60);
        // The multiplayer win goes to the multiplayer counts, so it does not end the single-player
        // losing streak.
        play(true, 10, 60, 70, 100);

        // A new store reads what the tracker wrote through the key-value store.
        StatisticsStore store = new AppKeyValueStatisticsStore();
        assertEquals(2, store.getStatValue(HeartsStatisticsKeys.GamesWonStatsKey, false));
        assertEquals(2, store.getStatValue(HeartsStatisticsKeys.GamesLostStatsKey, false));
        // A losing streak is stored as a negative number: the last two single-player games were
        // losses, so -2.
        assertEquals(-2, store.getStatValue(HeartsStatisticsKeys.CurrentStreakStatsKey, false));
        assertEquals(2, store.getStatValue(HeartsStatisticsKeys.LongestWinStreakStatsKey, false));
        assertEquals(2, store.getStatValue(HeartsStatisticsKeys.LongestLossStreakStatsKey, false));
        assertEquals(2, store.getStatValue(HeartsStatisticsKeys.GamesFinishedFirstStatsKey, false));
        assertEquals(1, store.getStatValue(HeartsStatisticsKeys.GamesFinishedThirdStatsKey, false));
        assertEquals(1, store.getStatValue(HeartsStatisticsKeys.GamesFinishedFourthStatsKey, false));
        assertEquals(1, store.getStatValue(HeartsStatisticsKeys.CurrentStreakStatsKey, true));
        // The total adds both modes: two single-player wins plus one multiplayer win.
        assertEquals(3, store.getTotalStatValue(HeartsStatisticsKeys.GamesWonStatsKey));

        store.resetStats();

        // A further new store shows that the reset reached the key-value store.
        StatisticsStore afterReset = new AppKeyValueStatisticsStore();
        assertEquals(0, afterReset.getTotalStatValue(HeartsStatisticsKeys.GamesWonStatsKey));
        assertEquals(0, afterReset.getStatValue(HeartsStatisticsKeys.CurrentStreakStatsKey, false));
    }

    /** A game that ended with these scores (one has reached the losing score of 100), announced. */
    private void play(boolean multiplayer, int... scores) throws Exception {
        HeartsGame game = new HeartsGame(players, new HeartsGameOptions());
        // The scores field is set directly, without playing, as an int array in seat order.
        Field scoresField = HeartsGame.class.getDeclaredField("scores");
        scoresField.setAccessible(true);
        scoresField.set(game, scores);
        game.setMultiplayer(multiplayer);

        // The tracker is given the game before its end is posted, with the game as the
        // notification's object.
        tracker.setGame(game);
        notificationCenter.postNotification("GameDidEndNotification", game, null);
    }
}
