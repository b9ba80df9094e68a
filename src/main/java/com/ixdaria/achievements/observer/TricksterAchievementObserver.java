/*
 * Counts tricks won by the local player across games in the achievement's "TricksTaken" user data,
 * passes the total to AchievementUtil against the "trickster" tiers, and rewrites the progress
 * text while the achievement is below full progress.
 */
package com.ixdaria.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementUtil;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.notification.Notification;

import java.util.List;
import java.util.Map;

public class TricksterAchievementObserver extends BaseAchievementObserver {

	public boolean updateAchievement(Achievement achievement,
			Notification notification) {
		
		if (notification.getName().equals("TrickDidEndNotification")) {
			Player winner = (Player)notification.getUserInfoKey(CardGameNotifications.UserInfoTrickWinnerKey);
			
			// Tricks won by any other player return false and leave the counter unchanged.
			if (winner.equals(this.localPlayer)) {

				// A missing counter starts at zero; the incremented total is stored before
				// progress is computed.
				long tricksTaken = achievement.getUserData().get("TricksTaken") != null ? ((Number)achievement.getUserData().get("TricksTaken")).longValue() : 0;
				tricksTaken++;
				achievement.getUserData().put("TricksTaken", tricksTaken);

				List<Number> levels = (List<Number>)((Map<String,Object>)AchievementUtil.getSharedAchievementData().get("trickster")).get("tiers");
				long progress = tricksTaken;
				
				AchievementUtil.updateAchievement(achievement, levels, progress, true);
				
				if (achievement.getProgress() < 1.0) {
					// Tricks left are the tier value at the current level index minus the total;
					// tier 50 with 47 taken gives "3 more tricks", and a count of exactly 1
					// switches to "trick".
					long tricksNeeded = levels.get(achievement.getLevel().ordinal()).longValue() - progress;
					
					achievement.setProgressText(String.format("You need to win %s more %s to earn %s.", this.decimalFormatter.format(tricksNeeded),
							(tricksNeeded == 1L ? "trick" : "tricks"), AchievementUtil.getNameForAchievementLevel(AchievementLevel.values()[achievement.getLevel().ordinal() + 1])));
				}
				
				return true;
			}
		}
		
		return false;
	}
}
