/*
 * Feeds the win-streak base class the per-level consecutive-win counts and the abandoned-game
 * minute threshold, both read from the "skilled" shared achievement data on every call rather than
 * kept.
 */
package com.ixdaria.achievements.observer;

import com.ixdaria.achievements.AchievementUtil;

import java.util.List;
import java.util.Map;

public class SkilledAchievementObserver extends BaseWinStreakAchievementObserver {

	protected List<Number> getRequiredConsecutiveWinsByLevel() {
		return (List<Number>)((Map<String,Object>)AchievementUtil.getSharedAchievementData().get("skilled")).get("tiers");
	}
	
	protected int getAbandonedGameThresholdMinutes() {
		return ((Number)((Map<String,Object>)AchievementUtil.getSharedAchievementData().get("skilled")).get("abandonedGameThresholdMinutes")).intValue();
	}
}
