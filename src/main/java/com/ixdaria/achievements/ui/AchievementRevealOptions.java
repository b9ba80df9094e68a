package com.ixdaria.achievements.ui;

import com.ixdaria.achievements.R;
import com.ixdaria.android.audio.Sound;

/**
 * Reveal settings shared by achievement announcements.
 */
public class AchievementRevealOptions {

    /**
     * The sound AchievementNotificationDisplayController plays with each earned achievement.
     */
    public static Sound achievementSound() {
        return new Sound(R.raw.achievement);
    }
}
