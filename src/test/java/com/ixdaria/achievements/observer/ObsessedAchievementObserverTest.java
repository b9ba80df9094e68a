/*
 * Steps a mutable calendar forward day by day while posting game-end and refresh notifications to
 * ObsessedAchievementObserver. The registered TimeSource reads that calendar on every call, so
 * moving the calendar moves the observer's clock. The test reaches the first tier of the shared
 * data, breaks the streak with a refresh two days after the last game, and starts a new one.
 * Progress for the new streak is measured toward the second tier.
 */
package com.ixdaria.achievements.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galroren.util.TimeSource;
import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.achievements.AchievementUtil;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Obsessed counts consecutive days with a finished game against the tiers of the shared data. A
 * second game on the same day adds nothing; a refresh after a missed day ends the streak, and the
 * level earned stays.
 */
public class ObsessedAchievementObserverTest {
    /**
     * Noon on the first day; the tests move it forward only in whole days.
     */
    private final Calendar day = new GregorianCalendar(2024, Calendar.MARCH, 1, 12, 0);

    @After
    public void tearDown() {
        DependencyInjector.reset();
    }

    @Test
    public void consecutiveDaysReachTheTiersAndAMissedDayEndsTheStreak() {
        // The lambda reads day each time it is called, so every later day.add is seen by the
        // observer.
        DependencyInjector.registerObject((TimeSource) () -> day.getTimeInMillis(), "TimeSource");
        List<Number> tiers = (List<Number>) ((Map<String, Object>) AchievementUtil.getSharedAchievementData().get("obsessed")).get("tiers");
        ObsessedAchievementObserver observer = new ObsessedAchievementObserver();
        Achievement achievement = new Achievement();
        achievement.setKey("obsessed");
        achievement.setType(AchievementType.Mastery);
        achievement.setLevel(AchievementLevel.Unearned);

        Notification gameEnd = new Notification("GameDidEndNotification", null, null);
        // Plays tiers[0] - 1 days, each with a second game on the same day that must report no
        // change.
        for (int days = 1; days < tiers.get(0).intValue(); days++) {
            assertTrue(observer.updateAchievement(achievement, gameEnd));
            assertFalse("a second game the same day", observer.updateAchievement(achievement, gameEnd));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        assertEquals(AchievementLevel.Unearned, achievement.getLevel());
        // The game on day tiers[0] reaches Bronze.
        observer.updateAchievement(achievement, gameEnd);
        assertEquals(AchievementLevel.Bronze, achievement.getLevel());

        // The day after the last game still keeps the streak; the one after that breaks it.
        Notification refresh = new Notification("AchievementNotificationRefreshRequested", null, null);
        day.add(Calendar.DAY_OF_MONTH, 1);
        assertFalse(observer.updateAchievement(achievement, refresh));
        day.add(Calendar.DAY_OF_MONTH, 1);
        // The date in the text is the missed day. With a first tier of 3, for example, the games
        // fall on Mar 1 to 3, Mar 4 is missed and the refresh runs on Mar 5.
        assertTrue(observer.updateAchievement(achievement, refresh));
        assertEquals(0.0, achievement.getProgress(), 0.0);
        assertEquals("Your last streak was broken on Mar 4. Start a new one today!", achievement.getProgressText());

        observer.updateAchievement(achievement, gameEnd);
        assertEquals(AchievementLevel.Bronze, achievement.getLevel());
        // Bronze stays, and the new streak's first day counts toward Silver: 1 / tiers[1].
        assertEquals(1 / tiers.get(1).doubleValue(), achievement.getProgress(), 1e-9);
    }
}
