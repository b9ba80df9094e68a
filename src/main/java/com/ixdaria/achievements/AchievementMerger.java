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
	 * Refreshes both, then copies whichever is further along into stored. A higher level wins, and on
	 * an equal level higher progress wins. Ties keep stored. Returns true only when stored was
	 * overwritten.
	 */
	public boolean mergeAchievements(Achievement fetched, Achievement stored) {
		achievementManager.refreshAchievement(fetched);
		achievementManager.refreshAchievement(stored);
		
		Achievement merged = fetched;
		
		if (fetched.getLevel().ordinal() > stored.getLevel().ordinal()) {
			merged = fetched;
		} else if ((fetched.getLevel() == stored.getLevel()) && (fetched.getProgress() > stored.getProgress())) {
			merged = fetched;
		} else {
			merged = stored;
		}
		
		if (merged != stored) {
			stored.setLevel(merged.getLevel());
			stored.setProgress(merged.getProgress());
			stored.setDateEarned(merged.getDateEarned());
			stored.setProgressText(merged.getProgressText());
			// Copy the map so stored does not end up sharing one userData map with fetched.
			stored.setUserData(new HashMap<String, Object>(merged.getUserData()));
			
			return true;
		}
		
		return false;
	}
	
	public void setAchievementManager(AchievementManager achievementManager) {
		this.achievementManager = achievementManager;
	}
}
