/*
 * Tracks hands in which the local player took no points and advances a tiered achievement. On each
 * hand-end notification with zero or fewer points for the local player, a counter in the
 * achievement's user data is raised. The counter is checked against the tier list from the Hearts
 * achievement data. If the achievement is still short of complete, its progress text is set to the
 * number of further perfect hands needed for the next level.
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
 * The achievement observer for the Hearts Untouchable achievement.
 * 
 * This observer listens for Hearts hand end notifications in which the local user
 * took no points in the hand.
 * 
 * For implementation details see the parent class
 * {@link com.ixdaria.achievements.observer.BaseAchievementObserver}.
 *
 */
public class HeartsUntouchableAchievementObserver extends BaseAchievementObserver {
	@Override
	@SuppressWarnings("unchecked")
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("HandDidEndNotification")) {
			HeartsHand hand = (HeartsHand) notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);
			// Any score of zero or below counts as a perfect hand.
			if (hand.pointsForPlayer(localPlayer) <= 0) {
				// An absent PerfectHands entry starts the count at zero, so the first perfect hand
				// stores 1.
				long handsWon = achievement.getUserData().get("PerfectHands") != null ? ((Number) achievement.getUserData().get("PerfectHands")).longValue() : 0;
				++handsWon;
				
				achievement.getUserData().put("PerfectHands", handsWon);

				// The tier thresholds come from this achievement's entry in the Hearts achievement
				// data, under tiers.
				Map<String, Object> achievementData = (Map<String, Object>) HeartsAchievementUtil.getHeartsAchievementData().get(achievement.getKey());
				List<Number> values = (List<Number>) achievementData.get("tiers");	
	
				AchievementUtil.updateAchievement(achievement, values, handsWon, true);
	
				if (achievement.getProgress() < 1.0) {
					// Remaining hands are the threshold indexed by the current level's ordinal
					// minus the count; tiers [5, 25, 100] at ordinal 0 with 4 hands gives 1, so
					// the text says hand.
					long needed = values.get(achievement.getLevel().ordinal()).longValue() - handsWon;
					String hands = needed == 1 ? "hand" : "hands";
					// The next level's name is the AchievementLevel value one past the current
					// ordinal.
					String progress = String.format("You need %s more perfect %s to earn %s.", decimalFormatter.format(needed), hands, AchievementUtil.getNameForAchievementLevel(AchievementLevel.values()[achievement.getLevel().ordinal() + 1]));
					achievement.setProgressText(progress);
				}
				
				return true;
			}
		}
		
		// Hand-end notifications with points taken, and all other notifications, return false
		// without changes.
		return false;
	}
}
