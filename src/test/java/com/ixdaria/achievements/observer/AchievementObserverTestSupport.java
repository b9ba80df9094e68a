package com.ixdaria.achievements.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.notification.Notification;

import java.util.List;

/**
 * What the achievement observers' tests share: a fresh achievement, and the check of a tiered one.
 */
public final class AchievementObserverTestSupport {

    private AchievementObserverTestSupport() {
    }

    /**
     * An unearned achievement of that key and type, as the achievement data makes one.
     */
    public static Achievement achievement(String key, AchievementType type) {
        Achievement achievement = new Achievement();
        achievement.setKey(key);
        achievement.setType(type);
        achievement.setLevel(AchievementLevel.Unearned);
        return achievement;
    }

    /**
     * Feeds the notification one count at a time and checks that each tier is reached at its
     * number and not one before.
     */
    public static void assertTiersReached(AchievementObserver observer, Achievement achievement, Notification notification, List<Number> tiers) {
        long count = 0;
        for (int tier = 0; tier < tiers.size(); tier++) {
            for (; count < tiers.get(tier).longValue() - 1; count++) {
                assertTrue(observer.updateAchievement(achievement, notification));
            }
            assertEquals("one short of tier " + (tier + 1), AchievementLevel.values()[tier], achievement.getLevel());

            observer.updateAchievement(achievement, notification);
            count++;
            assertEquals("at tier " + (tier + 1), AchievementLevel.values()[tier + 1], achievement.getLevel());
        }
        assertEquals(1.0, achievement.getProgress(), 0.0);
        assertTrue(achievement.isCompleted());
    }
}
