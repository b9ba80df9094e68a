package com.ixdaria.achievements.observer;

import static com.ixdaria.achievements.observer.AchievementObserverTestSupport.achievement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galroren.util.TimeSource;
import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.achievements.AchievementUtil;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsGameOptions;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Skilled (tiers) and Unstoppable (one value) count single-player wins in a row against the shared
 * data. A loss ends the streak but keeps the level earned; starting a new game sooner than the
 * data's abandonedGameThresholdMinutes after the last start, while that game is unfinished, counts
 * as quitting it and also ends the streak.
 */
public class WinStreakAchievementObserversTest {
    private final Player me = new Player();
    private final List<Player> players = Arrays.asList(me, new Player(), new Player(), new Player());
    private long now = 1_000_000_000L;

    @Before
    public void setUp() {
        DependencyInjector.registerObject((TimeSource) () -> now, "TimeSource");
        DependencyInjector.registerObject(me, "LocalPlayer");
    }

    @After
    public void tearDown() {
        DependencyInjector.reset();
    }

    @Test
    public void skilledFollowsTheStreakThroughItsTiersLossesAndQuitGames() throws Exception {
        List<Number> tiers = (List<Number>) data("skilled").get("tiers");
        long thresholdMillis = ((Number) data("skilled").get("abandonedGameThresholdMinutes")).longValue() * 60_000;
        SkilledAchievementObserver observer = new SkilledAchievementObserver();
        Achievement achievement = achievement("skilled", AchievementType.Mastery);

        for (int wins = 1; wins < tiers.get(0).intValue(); wins++) {
            play(observer, achievement, true);
        }
        assertEquals(AchievementLevel.Unearned, achievement.getLevel());
        play(observer, achievement, true);
        assertEquals(AchievementLevel.Bronze, achievement.getLevel());

        // A loss: the streak starts again, Bronze stays, and the next tier is counted from zero.
        play(observer, achievement, false);
        assertEquals(0L, achievement.getUserData().get("ConsecutiveWins"));
        assertEquals(AchievementLevel.Bronze, achievement.getLevel());
        assertEquals(0.0, achievement.getProgress(), 0.0);

        play(observer, achievement, true);
        assertEquals(1 / tiers.get(1).doubleValue(), achievement.getProgress(), 1e-9);

        // A new game started at the threshold after an unfinished one keeps the streak...
        observer.updateAchievement(achievement, new Notification("GameDidStartNotification", game(false), null));
        now += thresholdMillis;
        observer.updateAchievement(achievement, new Notification("GameDidStartNotification", game(false), null));
        assertEquals(1L, achievement.getUserData().get("ConsecutiveWins"));

        // ...and one started sooner ends it.
        now += thresholdMillis - 1000;
        observer.updateAchievement(achievement, new Notification("GameDidStartNotification", game(false), null));
        assertEquals(0L, achievement.getUserData().get("ConsecutiveWins"));
        assertTrue(achievement.getProgressText().startsWith("Your streak was broken by abandoning a game"));

        for (int wins = 1; wins <= tiers.get(2).intValue(); wins++) {
            play(observer, achievement, true);
        }
        assertEquals(AchievementLevel.Gold, achievement.getLevel());
        assertEquals(1.0, achievement.getProgress(), 0.0);
    }

    @Test
    public void unstoppableIsCompletedByTheDataNumberOfWinsInARow() throws Exception {
        int value = ((Number) data("unstoppable").get("value")).intValue();
        UnstoppableAchievementObserver observer = new UnstoppableAchievementObserver();
        Achievement achievement = achievement("unstoppable", AchievementType.Elite);

        // Multiplayer games are not counted.
        assertFalse(observer.updateAchievement(achievement, new Notification("GameDidEndNotification", game(true, 20, 60, 70, 100), null)));

        for (int wins = 1; wins < value; wins++) {
            play(observer, achievement, true);
        }
        assertEquals((value - 1) / (double) value, achievement.getProgress(), 1e-9);
        play(observer, achievement, true);
        assertEquals(1.0, achievement.getProgress(), 0.0);
    }

    /** A single-player game from its start to its end ten minutes later. */
    private void play(AchievementObserver observer, Achievement achievement, boolean win) throws Exception {
        observer.updateAchievement(achievement, new Notification("GameDidStartNotification", game(false), null));
        now += 10 * 60_000;
        HeartsGame game = win ? game(false, 20, 60, 70, 100) : game(false, 100, 20, 60, 70);
        assertTrue(observer.updateAchievement(achievement, new Notification("GameDidEndNotification", game, null)));
        now += 60_000;
    }

    private static Map<String, Object> data(String id) {
        return (Map<String, Object>) AchievementUtil.getSharedAchievementData().get(id);
    }

    /** A game with these final scores (the lowest wins), or one in play without scores. */
    private HeartsGame game(boolean multiplayer, int... scores) throws Exception {
        HeartsGame game = new HeartsGame(players, new HeartsGameOptions());
        game.setMultiplayer(multiplayer);
        if (scores.length > 0) {
            Field scoresField = HeartsGame.class.getDeclaredField("scores");
            scoresField.setAccessible(true);
            scoresField.set(game, scores);
        }
        return game;
    }
}
