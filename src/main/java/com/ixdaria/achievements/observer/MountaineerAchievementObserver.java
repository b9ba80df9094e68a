/*
 * Copies the user's overall Mastery score from the injected AchievementManager into this
 * achievement whenever the progress-updated notification arrives. Progress only rises: a lower or
 * equal score returns false and leaves the text as it is. All other notifications are ignored.
 */
package com.ixdaria.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementManager;
import com.ixdaria.achievements.AchievementNotifications;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;

import java.text.NumberFormat;
import java.util.Locale;

public class MountaineerAchievementObserver extends BaseAchievementObserver {
	
	AchievementManager achievementManager;
	
	NumberFormat percentFormatter;
	
	public MountaineerAchievementObserver() {
		DependencyInjector.requestInjection(this, "AchievementManager", "achievementManager");
		
		// US percent format: 0.42 is shown as "42%".
		percentFormatter = NumberFormat.getPercentInstance(Locale.US);
	}
	
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals(AchievementNotifications.AchievementNotificationProgressUpdated)) {
			double score = achievementManager.calculateUserScoreForAchievementType(AchievementType.Mastery);
			
			// An equal score returns false, so repeated notifications with no change report
			// nothing modified.
			if (score > achievement.getProgress()) {
				achievement.setProgress(score);
				achievement.setProgressText(String.format("You're %s done with all Mastery Achievements.", percentFormatter.format(achievement.getProgress())));
				
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public void setAchievementManager(AchievementManager achievementManager) {
		this.achievementManager = achievementManager;
	}
}
