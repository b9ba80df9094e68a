/*
 * Lazily loads shared achievement settings from a bundled JSON resource and turns raw counts into
 * an achievement level and fractional progress. The tiered forms count how many ascending
 * thresholds the value meets, and that count indexes AchievementLevel.values(). Ordinal 0 means no
 * tier was met, and an ordinal equal to tiers.size() means every tier was met. Progress within a
 * level runs from the previous tier to the next one. Timestamps come from the TimeSource
 * registered with the DependencyInjector.
 */
package com.ixdaria.achievements;

import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.json.JsonObject;
import com.galroren.util.TimeSource;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class AchievementUtil {
	
	/**
	 * Cached parse of AchievementData.json, filled on the first getSharedAchievementData call and
	 * reused after that.
	 */
	static Map<String, Object> sharedAchievementData;

	public static Map<String, Object> getSharedAchievementData() {
		if (sharedAchievementData == null) {
			String jsonString = null;
			// The resource is resolved relative to this class's package. Any read failure is
			// rethrown wrapped in a RuntimeException.
			InputStream is = AchievementUtil.class.getResourceAsStream("AchievementData.json");

			try {
				jsonString = IOUtils.toString(is, "UTF-8");
				is.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
			sharedAchievementData = new JsonObject(jsonString).toMap();
		}
		
		return sharedAchievementData;
	}
	
	public static String getNameForAchievementLevel(AchievementLevel level) {
		return level.name().toLowerCase();
	}
	
	public static void updateAchievement(Achievement achievement, List<? extends Number> tiers, long achievedValue, boolean onlyUpdateIfHigherLevel) {
		if (onlyUpdateIfHigherLevel) {
			// Here "already earned" means progress is exactly 1.0. The single-target form below
			// checks for >= 1.0 instead.
			if (achievement.getProgress() == 1.0) {
				// Achievement is already earned
				return;
			}
		}

		int achievementLevel = 0;
		
		// Stops at the first unmet tier. With tiers [10,50,100] and value 60, the count is 2.
		for (int i = 0; i < tiers.size(); i++) {
			if (achievedValue >= tiers.get(i).longValue()) {
				achievementLevel++;
			} else {
				break;
			}
		}
		
		// AchievementLevel needs at least tiers.size()+1 constants, or this index goes out of
		// range.
		AchievementLevel level = AchievementLevel.values()[achievementLevel]; 
		
		if (onlyUpdateIfHigherLevel) {
			// Only a rise in level restamps dateEarned. Progress is then measured inside the new
			// level.
			if (level.ordinal() > achievement.getLevel().ordinal()) {
				achievement.setLevel(level);
				
				achievement.setDateEarned(getCurrentTime());
				
				if (achievement.getLevel().ordinal() == tiers.size()) {
					achievement.setProgress(1.0);
				} else {
					// The new ordinal is at least 1 here because it exceeds the old one, so
					// ordinal-1 is a valid tier index.
					long baseValue = tiers.get(achievement.getLevel().ordinal() - 1).longValue();
					achievement.setProgress((achievedValue - baseValue) / (double)(tiers.get(achievement.getLevel().ordinal()).longValue() - baseValue));
				}
			} else if (achievement.getLevel() == level) {
				double computedProgress = 0.0;
				
				long nextTier = tiers.get(achievement.getLevel().ordinal()).longValue();
				long baseValue = 0;
				
				if (achievement.getLevel().ordinal() > AchievementLevel.Unearned.ordinal()) {
					baseValue = tiers.get(achievement.getLevel().ordinal() - 1).longValue();
				}
				
				// With tiers [10,50,100], level ordinal 2 and value 60, progress is
				// (60-50)/(100-50) = 0.2. The result is stored only if it beats the current
				// progress.
				computedProgress = (achievedValue - baseValue) / (double)(nextTier - baseValue);
				
				if (computedProgress > achievement.getProgress()) {
					achievement.setProgress(computedProgress);
				}
			}
		} else {
			// Forced form: the level and progress are overwritten even when they are lower.
			// dateEarned is left unchanged.
			achievement.setLevel(level);
			
			if (achievement.getLevel().ordinal() == tiers.size()) {
				achievement.setProgress(1.0);
			} else {
				long baseValue = 0;
				if (achievement.getLevel().ordinal() > 0) {
					baseValue = tiers.get(achievement.getLevel().ordinal() - 1).longValue();
				}
				
				achievement.setProgress((achievedValue - baseValue) / (double)(tiers.get(achievement.getLevel().ordinal()).longValue() - baseValue));
			}
		}
	}
	
	public static void updateAchievement(Achievement achievement, long totalValueRequired, long achievedValue, boolean onlyUpdateIfHigherLevel) {
		if (onlyUpdateIfHigherLevel) {
			if (achievement.getProgress() >= 1.0) {
				// Achievement is already earned
				return;
			}
		}
		
		// Float division with no clamp. For example, 12 of 10 gives 1.2. A zero total gives
		// infinity or NaN rather than an exception.
		double computedProgress = achievedValue / (float)totalValueRequired;
		
		if (computedProgress > achievement.getProgress()) {
			achievement.setProgress(computedProgress);
		}
		
		// Checked even when progress did not change, so with onlyUpdateIfHigherLevel false, repeat
		// calls on an earned achievement restamp dateEarned.
		if (achievement.getProgress() >= 1.0) {
			achievement.setDateEarned(getCurrentTime());
		}
	}
	
	/**
	 * Streak form. When the level falls, userData "WasReset" is set and the old level stays shown,
	 * with progress measured from zero to that level's next tier, or stays 1.0 at the top level. For example, with prevLevel 1,
	 * tiers [3,5] and streak 2, the level stays 1 and progress is 2/5 = 0.4. Climbing above the
	 * kept level clears the flag.
	 */
	public static void updateResettableAchievement(Achievement achievement, List<? extends Number> tiers, long achievedValue) {
		AchievementLevel prevLevel = achievement.getLevel();
		
		int achievementLevel = 0;
		
		for (int i = 0; i < tiers.size(); i++) {
			if (achievedValue >= tiers.get(i).longValue()) {
				achievementLevel++;
			} else {
				break;
			}
		}
		
		achievement.setLevel(AchievementLevel.values()[achievementLevel]);
		
		// At the top tier the WasReset flag is neither set nor cleared.
		if (achievement.getLevel().ordinal() == tiers.size()) {
			achievement.setProgress(1.0);
			achievement.setDateEarned(getCurrentTime());
		} else {
			if (achievement.getLevel().ordinal() < prevLevel.ordinal()) {
				achievement.getUserData().put("WasReset", true);
			} else if (achievement.getLevel().ordinal() > prevLevel.ordinal()) {
				achievement.getUserData().remove("WasReset");
				achievement.setDateEarned(getCurrentTime());
			}
			
			// The flag lives in userData across calls. Once set, the level stays pinned to the
			// previous level until the streak climbs above it.
			if (achievement.getUserData().get("WasReset") != null) {
				achievement.setLevel(prevLevel);
				achievement.setProgress(prevLevel.ordinal() >= tiers.size() ? 1.0 : achievedValue / (double)tiers.get(prevLevel.ordinal()).longValue());
			} else {
				long baseValue = 0;
				if (achievement.getLevel().ordinal() > 0) {
					baseValue = tiers.get(achievement.getLevel().ordinal() - 1).longValue();
				}
				
				achievement.setProgress((achievedValue - baseValue) / (double)(tiers.get(achievement.getLevel().ordinal()).longValue() - baseValue));
			}
		}
	}
	
	/**
	 * Reads the TimeSource registered under the global id "TimeSource", not the system clock.
	 */
	public static Date getCurrentTime() {
		TimeSource timeSource = (TimeSource)DependencyInjector.getObjectWithGlobalId("TimeSource");
		return new Date(timeSource.getCurrentTime());
	}
}
