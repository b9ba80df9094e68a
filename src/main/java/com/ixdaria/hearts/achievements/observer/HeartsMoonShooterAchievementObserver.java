/*
 * Counts the local player's successful moon shots across hands and advances a tiered achievement.
 * Each hand-end notification where the local player shot the moon raises a count kept in the
 * achievement's user data. That count is then checked against the tier thresholds from the Hearts
 * achievement data. While the achievement is not complete, a text is set telling how many more
 * shots reach the next level.
 */
package com.ixdaria.hearts.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementUtil;
import com.ixdaria.achievements.observer.BaseAchievementObserver;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.hearts.achievements.HeartsAchievementUtil;
import com.ixdaria.notification.Notification;

import java.util.List;
import java.util.Map;

/**
 * The achievement observer for the Hearts Moon Shooter achievement.
 * 
 * This observer listens for Hand End notifications in which the local player
 * has shot the moon successfully.
 * 
 * For implementation details see the parent class
 * {@link com.ixdaria.achievements.observer.BaseAchievementObserver}.
 *
 */
public class HeartsMoonShooterAchievementObserver extends BaseAchievementObserver {
	@Override
	@SuppressWarnings("unchecked")
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("HandDidEndNotification")) {
			HeartsHand hand = (HeartsHand) notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);
			if (hand.didShootMoon() && hand.moonShootPlayer().equals(localPlayer)) {
				// A missing MoonShots entry counts as zero, and the stored value is read through
				// Number so any numeric type under that key works.
				long qualifyingRuns = achievement.getUserData().get("MoonShots") != null ? ((Number) achievement.getUserData().get("MoonShots")).longValue() : 0;
				++qualifyingRuns;
				
				// The new count is written back so the next moon shot continues from it.
				achievement.getUserData().put("MoonShots", qualifyingRuns);

				// The thresholds are the list under tiers in this achievement's entry, found by
				// the achievement's key.
				Map<String, Object> achievementData = (Map<String, Object>) HeartsAchievementUtil.getHeartsAchievementData().get(achievement.getKey());
				List<Number> values = (List<Number>) achievementData.get("tiers");	
	
				AchievementUtil.updateAchievement(achievement, values, qualifyingRuns, true);
	
				if (achievement.getProgress() < 1.0) {
					// Shots still needed equal the threshold at the current level's ordinal minus
					// the count; with tiers [1, 5, 10], level ordinal 1 and 3 shots, that gives 5
					// - 3 = 2.
					long needed = values.get(achievement.getLevel().ordinal()).longValue() - qualifyingRuns;
					String times = needed == 1 ? "time" : "times";
					// The level named in the text is the AchievementLevel declared right after the
					// current one.
					String progress = String.format("You need to shoot the moon %s more %s to earn %s.", decimalFormatter.format(needed), times, AchievementUtil.getNameForAchievementLevel(AchievementLevel.values()[achievement.getLevel().ordinal() + 1]));
					achievement.setProgressText(progress);
				}
				
				// True is returned for every qualifying hand, because the stored count changed
				// even if no tier was reached.
				return true;
			}
		} 
			
		return false;
	}
}
