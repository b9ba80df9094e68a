/*
 * Checks two observers that complete in a single step from a game-end notification built with
 * forced scores and a multiplayer flag. For Night Owl, the calendar read by the TimeSource is
 * moved to 1:59, 4:00 and 3:59, and a loss is tried inside the window. Only a win at 3:59
 * completes it. Connected is given a single-player win, which does not count, and then a
 * multiplayer loss, which completes it.
 */
package com.ixdaria.achievements.observer;

import static com.ixdaria.achievements.observer.AchievementObserverTestSupport.achievement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galroren.util.TimeSource;
import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsGameOptions;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The shared achievements that one game end completes: Night Owl (a win between 2:00 and 3:59 at
 * night, local time) and Connected (any multiplayer game finished).
 */
public class OneTimeGameEndAchievementObserversTest {
    private final Player me = new Player();
    private final List<Player> players = Arrays.asList(me, new Player(), new Player(), new Player());
    /**
     * A local-time calendar that the TimeSource reads on each call, so setting its hour and minute
     * moves the observer's clock.
     */
    private final Calendar clock = new GregorianCalendar(2024, Calendar.MARCH, 2, 1, 59);

    @After
    public void tearDown() {
        DependencyInjector.reset();
    }

    @Test
    public void nightOwlTakesAWinBetweenTwoAndFourInTheMorning() throws Exception {
        DependencyInjector.registerObject((TimeSource) () -> clock.getTimeInMillis(), "TimeSource");
        DependencyInjector.registerObject(me, "LocalPlayer");
        NightOwlAchievementObserver observer = new NightOwlAchievementObserver();
        Achievement achievement = achievement("nightowl", AchievementType.Extra);
        // Index 0 has 20, the lowest score, so this is a single-player win for the local player.
        Notification win = gameEnd(false, 20, 60, 70, 100);

        assertFalse("at 1:59", observer.updateAchievement(achievement, win));
        clock.set(Calendar.HOUR_OF_DAY, 4);
        clock.set(Calendar.MINUTE, 0);
        // Hour 4 falls outside the window even at minute 0.
        assertFalse("at 4:00", observer.updateAchievement(achievement, win));
        clock.set(Calendar.HOUR_OF_DAY, 3);
        clock.set(Calendar.MINUTE, 59);
        // 3:59 is inside the window, but the local player has 100, the highest score, so this game
        // is a loss.
        assertFalse("a loss", observer.updateAchievement(achievement, gameEnd(false, 100, 20, 60, 70)));
        assertEquals(0.0, achievement.getProgress(), 0.0);

        assertTrue(observer.updateAchievement(achievement, win));
        assertEquals(1.0, achievement.getProgress(), 0.0);
    }

    @Test
    public void connectedTakesAnyFinishedMultiplayerGame() throws Exception {
        // Only the local player is registered; no TimeSource is registered for this test.
        DependencyInjector.registerObject(me, "LocalPlayer");
        ConnectedAchievementObserver observer = new ConnectedAchievementObserver();
        Achievement achievement = achievement("connected", AchievementType.Extra);

        assertFalse(observer.updateAchievement(achievement, gameEnd(false, 20, 60, 70, 100)));
        // A loss is enough here: the local player has 100, yet a finished multiplayer game
        // completes Connected.
        assertTrue(observer.updateAchievement(achievement, gameEnd(true, 100, 20, 60, 70)));
        assertEquals(1.0, achievement.getProgress(), 0.0);
    }

    /** The end of a game with these final scores (the lowest wins). */
    private Notification gameEnd(boolean multiplayer, int... scores) throws Exception {
        HeartsGame game = new HeartsGame(players, new HeartsGameOptions());
        game.setMultiplayer(multiplayer);
        Field scoresField = HeartsGame.class.getDeclaredField("scores");
        scoresField.setAccessible(true);
        scoresField.set(game, scores);

        return new Notification("GameDidEndNotification", game, null);
    }
}
