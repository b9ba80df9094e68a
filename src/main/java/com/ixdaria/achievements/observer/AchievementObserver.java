package com.ixdaria.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.notification.Notification;

/**
 * Implementations here ignore notification names they do not handle and return false.
 */
public interface AchievementObserver {	
	// Return whether the achievement was modified.
	public boolean updateAchievement(Achievement achievement, Notification notification);
}
