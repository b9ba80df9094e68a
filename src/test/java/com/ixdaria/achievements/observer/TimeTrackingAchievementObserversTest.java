/*
 * Posts the same timed notifications to three time-tracking observers, each with its own
 * achievement, advancing a shared millisecond clock between posts. The first hand start only
 * starts timing. Each later trick end or hand start adds the elapsed seconds, capped at 120 per
 * interval. The test brings Warming Up to within at most 100 seconds of its target and checks its
 * progress text. It then completes it and checks that the other two show the same played seconds
 * against their larger targets.
 */
package com.ixdaria.achievements.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galroren.util.TimeSource;
import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.achievements.AchievementUtil;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Warming Up, Dedicated and Professional count the seconds played between trick ends and hand
 * starts, at most two minutes an interval, against the "value" of the shared data: minutes for
 * Warming Up, hours for the other two.
 */
public class TimeTrackingAchievementObserversTest {
    /**
     * Milliseconds, read by the TimeSource lambda; post advances it in seconds.
     */
    private long now = 1_000_000L;

    @After
    public void tearDown() {
        DependencyInjector.reset();
    }

    @Test
    public void playedSecondsCountAgainstEachValueWithTwoMinutesAtMostAnInterval() {
        DependencyInjector.registerObject((TimeSource) () -> now, "TimeSource");
        BaseTimeTrackingAchievementObserver[] observers = {
                new WarmingUpAchievementObserver(), new DedicatedAchievementObserver(), new ProfessionalAchievementObserver() };
        String[] keys = { "warmingup", "dedicated", "professional" };
        // Targets in seconds: the data value times 60 for Warming Up, and times 3600 for the other
        // two.
        long[] secondsToAchieve = { value("warmingup") * 60, value("dedicated") * 3600, value("professional") * 3600 };
        Achievement[] achievements = new Achievement[3];
        for (int i = 0; i < 3; i++) {
            achievements[i] = new Achievement();
            achievements[i].setKey(keys[i]);
            achievements[i].setType(AchievementType.Extra);
            achievements[i].setLevel(AchievementLevel.Unearned);
        }

        // The first hand start only starts the clock; other notifications change nothing.
        post(observers, achievements, "HandDidStartNotification", 0);
        // A game end is not a timing notification, so SecondsPlayed stays at 0.
        assertFalse(observers[0].updateAchievement(achievements[0], new Notification("GameDidEndNotification", null, null)));
        assertEquals(0L, achievements[0].getUserData().get("SecondsPlayed"));

        post(observers, achievements, "TrickDidEndNotification", 100);
        // A ten-minute trick counts as two minutes.
        post(observers, achievements, "TrickDidEndNotification", 600);
        // The first interval of 100 s counts in full and the 600 s one is capped at 120: 100 + 120
        // = 220.
        assertEquals(220L, achievements[0].getUserData().get("SecondsPlayed"));

        long played = 220;
        // Adds 100-second intervals while one more still falls short, so remaining ends between 1
        // and 100 seconds.
        while (played + 100 < secondsToAchieve[0]) {
            post(observers, achievements, "HandDidStartNotification", 100);
            played += 100;
        }
        long remaining = secondsToAchieve[0] - played;
        // The minutes come from integer division, so 90 s left reads as 1 minute; the plural "s"
        // is dropped only when that result is exactly 1.
        assertEquals(String.format("You need to play for %d more minute%s to complete.", remaining / 60, remaining / 60 == 1 ? "" : "s"),
                achievements[0].getProgressText());

        // At most 100 s, this interval is under the cap and counts in full, landing Warming Up
        // exactly on its target.
        post(observers, achievements, "TrickDidEndNotification", remaining);
        played += remaining;
        assertEquals(1.0, achievements[0].getProgress(), 0.0);
        // The other two observers got the same intervals, so their progress is played divided by
        // their own targets.
        for (int i = 1; i < 3; i++) {
            assertEquals(keys[i], played / (double) secondsToAchieve[i], achievements[i].getProgress(), 1e-6);
        }
    }

    private void post(BaseTimeTrackingAchievementObserver[] observers, Achievement[] achievements, String name, long secondsLater) {
        // The clock moves once, before any observer sees the notification, so all three record the
        // same interval.
        now += secondsLater * 1000;
        for (int i = 0; i < observers.length; i++) {
            observers[i].updateAchievement(achievements[i], new Notification(name, null, null));
        }
    }

    private static long value(String id) {
        // Reads the "value" field of the id's map in the shared data as a long.
        return ((Number) ((Map<String, Object>) AchievementUtil.getSharedAchievementData().get(id)).get("value")).longValue();
    }
}
