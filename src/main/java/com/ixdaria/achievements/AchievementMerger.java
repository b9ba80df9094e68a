package com.ixdaria.achievements;

import com.ixdaria.dependencies.DependencyInjector;

import java.util.HashMap;

public class AchievementMerger {
	AchievementManager achievementManager;
	
	public AchievementMerger() {
		DependencyInjector.registerObject(this, "AchievementMerger");
		
		DependencyInjector.requestInjection(this, "AchievementManager", "achievementManager");
	}
	
	/**
	 * Refreshes both, then copies whichever is further along into a2. A higher level wins, and on
	 * an equal level higher progress wins. Ties keep a2. Returns true only when a2 was
	 * overwritten.
	 */
	public boolean mergeAchievements(Achievement a1, Achievement a2) {
		achievementManager.refreshAchievement(a1);
		achievementManager.refreshAchievement(a2);
		
		Achievement merged = a1;
		
		if (a1.getLevel().ordinal() > a2.getLevel().ordinal()) {
			merged = a1;
		} else if ((a1.getLevel() == a2.getLevel()) && (a1.getProgress() > a2.getProgress())) {
			merged = a1;
		} else {
			merged = a2;
		}
		
		if (merged != a2) {
			a2.setLevel(merged.getLevel());
			a2.setProgress(merged.getProgress());
			a2.setDateEarned(merged.getDateEarned());
			a2.setProgressText(merged.getProgressText());
			// Copy the map so a2 does not end up sharing one userData map with a1.
			a2.setUserData(new HashMap<String, Object>(merged.getUserData()));
			
			return true;
		}
		
		return false;
	}
	
	public void setAchievementManager(AchievementManager achievementManager) {
		this.achievementManager = achievementManager;
	}
}
