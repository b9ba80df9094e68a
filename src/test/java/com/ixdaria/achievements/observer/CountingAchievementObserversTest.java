/*
 * Checks three counting observers against the numbers read at run time from the shared achievement
 * data, so the tests follow whatever tiers and values that data holds. Each test first shows that
 * a notification which should not count returns false and changes nothing. It then feeds a
 * qualifying notification until completion, either directly or through assertTiersReached. setUp
 * registers the fixed clock and the local player before each test builds its observer.
 */
package com.ixdaria.achievements.observer;

import static com.ixdaria.achievements.observer.AchievementObserverTestSupport.assertTiersReached;
import static com.ixdaria.achievements.observer.AchievementObserverTestSupport.achievement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galroren.util.TimeSource;
import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.achievements.AchievementUtil;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsGameOptions;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The observers that count what the local player wins, each against its numbers in the shared
 * AchievementData.json: Trickster (tricks won, three tiers), World Champion (multiplayer wins,
 * three tiers) and Grandmaster (wins, one value). Champion has its own test.
 */
public class CountingAchievementObserversTest {
    /**
     * other sits at index 1, so a trick won by someone other than the local player can be built.
     */
    private final Player me = new Player();
    private final Player other = new Player();
    private final List<Player> players = Arrays.asList(me, other, new Player(), new Player());

    @Before
    public void setUp() {
        // Both registrations come before any observer is constructed inside the tests.
        DependencyInjector.registerObject((TimeSource) () -> 1000L, "TimeSource");
        DependencyInjector.registerObject(me, "LocalPlayer");
    }

    @After
    public void tearDown() {
        DependencyInjector.reset();
    }

    @Test
    public void tricksterCountsTheLocalPlayersTricksUpToEachTier() {
        TricksterAchievementObserver observer = new TricksterAchievementObserver();
        Achievement achievement = achievement("trickster", AchievementType.Mastery);

        // Tricks won by someone else don't count.
        assertFalse(observer.updateAchievement(achievement, trickWonBy(other)));

        // The tier numbers come from the data, so this walk covers all three tiers whatever their
        // values.
        assertTiersReached(observer, achievement, trickWonBy(me), tiers("trickster"));
        // After the last tier, TricksTaken equals the third tier's number, stored as a long, hence
        // the cast.
        assertEquals((long) tiers("trickster").get(2).intValue(), achievement.getUserData().get("TricksTaken"));
    }

    @Test
    public void worldChampionCountsOnlyMultiplayerWinsUpToEachTier() throws Exception {
        WorldChampionAchievementObserver observer = new WorldChampionAchievementObserver();
        Achievement achievement = achievement("worldchampion", AchievementType.Mastery);

        // Neither counts: the first is a win but not multiplayer, and in the second the local
        // player has 100, the highest score.
        assertFalse(observer.updateAchievement(achievement, gameEnd(false, 20, 60, 70, 100)));
        assertFalse(observer.updateAchievement(achievement, gameEnd(true, 100, 20, 40, 60)));
        assertEquals(0.0, achievement.getProgress(), 0.0);

        assertTiersReached(observer, achievement, gameEnd(true, 20, 60, 70, 100), tiers("worldchampion"));
    }

    @Test
    public void grandmasterIsCompletedByTheDataNumberOfWins() throws Exception {
        // The number of wins Grandmaster needs, read from the shared data.
        int value = ((Number) data("grandmaster").get("value")).intValue();
        GrandmasterAchievementObserver observer = new GrandmasterAchievementObserver();
        Achievement achievement = achievement("grandmaster", AchievementType.Elite);

        assertFalse(observer.updateAchievement(achievement, gameEnd(false, 100, 20, 40, 60)));

        Notification win = gameEnd(false, 20, 60, 70, 100);
        // With a value of 4, for example, 3 wins leave progress at 3/4 = 0.75 and the text asks
        // for 1 more game.
        for (int wins = 1; wins < value; wins++) {
            assertTrue(observer.updateAchievement(achievement, win));
        }
        assertEquals((value - 1) / (double) value, achievement.getProgress(), 1e-9);
        assertEquals("You need to win 1 more game.", achievement.getProgressText());

        observer.updateAchievement(achievement, win);
        assertEquals(1.0, achievement.getProgress(), 0.0);
    }

    private static Map<String, Object> data(String id) {
        // The shared data maps each achievement id to a map of its own fields; the cast is
        // unchecked.
        return (Map<String, Object>) AchievementUtil.getSharedAchievementData().get(id);
    }

    private static List<Number> tiers(String id) {
        return (List<Number>) data(id).get("tiers");
    }

    /**
     * The winner goes in the user info under the trick-winner key, and the notification carries no
     * object.
     */
    private Notification trickWonBy(Player winner) {
        return new Notification("TrickDidEndNotification", null,
                Collections.<String, Object>singletonMap(CardGameNotifications.UserInfoTrickWinnerKey, winner));
    }

    /** The end of a game with these final scores (the lowest wins). */
    private Notification gameEnd(boolean multiplayer, int... scores) throws Exception {
        // Sets the multiplayer flag, then writes the final scores into the private field by
        // reflection.
        HeartsGame game = new HeartsGame(players, new HeartsGameOptions());
        game.setMultiplayer(multiplayer);
        Field scoresField = HeartsGame.class.getDeclaredField("scores");
        scoresField.setAccessible(true);
        scoresField.set(game, scores);

        return new Notification("GameDidEndNotification", game, null);
    }
}
