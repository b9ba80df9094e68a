/*
 * Gives the win-streak base class one required streak length and an abandoned-game threshold, both
 * from the "unstoppable" shared data.
 */
package com.ixdaria.achievements.observer;

import com.ixdaria.achievements.AchievementUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UnstoppableAchievementObserver extends BaseWinStreakAchievementObserver {

	protected List<? extends Number> getRequiredConsecutiveWinsByLevel() {
		long value = ((Number)((Map<String,Object>)AchievementUtil.getSharedAchievementData().get("unstoppable")).get("value")).intValue();
		
		// A one-element list means a single tier; the int is widened to long first, so the list
		// holds a Long.
		return Arrays.asList(value);
	}
	
	protected int getAbandonedGameThresholdMinutes() {
		return ((Number)((Map<String,Object>)AchievementUtil.getSharedAchievementData().get("unstoppable")).get("abandonedGameThresholdMinutes")).intValue();
	}
}
