/*
 * Reads the "dedicated" value as hours and converts it to seconds on each call. For example, 10
 * gives 36,000.
 */
package com.ixdaria.achievements.observer;

import com.ixdaria.achievements.AchievementUtil;

import java.util.Map;

public class DedicatedAchievementObserver extends BaseTimeTrackingAchievementObserver {
	public long getSecondsToAchieve() {
		return ((Number)((Map<String, Object>)AchievementUtil.getSharedAchievementData().get("dedicated")).get("value")).intValue() * 60L * 60;
	}
}
