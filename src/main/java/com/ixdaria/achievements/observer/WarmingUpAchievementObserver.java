/*
 * Supplies the base time tracker with a target in seconds from the "warmingup" minutes value, so
 * 15 minutes becomes 900 seconds.
 */
package com.ixdaria.achievements.observer;

import com.ixdaria.achievements.AchievementUtil;

import java.util.Map;

public class WarmingUpAchievementObserver extends BaseTimeTrackingAchievementObserver {

	public long getSecondsToAchieve() {
		long maxMinutes = ((Number)((Map<String,Object>)AchievementUtil.getSharedAchievementData().get("warmingup")).get("value")).intValue();

		return maxMinutes * 60L;
	}
}
