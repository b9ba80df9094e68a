/*
 * Supplies the base time tracker with a target in seconds: the "professional" hours value times
 * 3600, so 10 hours gives 36000 seconds.
 */
package com.ixdaria.achievements.observer;

import com.ixdaria.achievements.AchievementUtil;

import java.util.Map;

public class ProfessionalAchievementObserver extends BaseTimeTrackingAchievementObserver {

	public long getSecondsToAchieve() {
		long maxHours = ((Number)((Map<String,Object>)AchievementUtil.getSharedAchievementData().get("professional")).get("value")).intValue();
		
		return maxHours * 60L * 60;
	}

}
