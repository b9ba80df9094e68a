package com.ixdaria.hearts.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.observer.BaseAchievementObserver;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.hearts.achievements.HeartsAchievementUtil;
import com.ixdaria.notification.Notification;

import java.util.Map;

/**
 * The achievement observer for the Hearts Smackdown achievement.
 * 
 * This observer listens for Hearts game end notifications in which the local player
 * won with at least the point margin configured for the achievement.
 * 
 * For implementation details see the parent class
 * {@link com.ixdaria.achievements.observer.BaseAchievementObserver}.
 *
 */
public class HeartsSmackdownAchievementObserver extends BaseAchievementObserver {
	@Override
	@SuppressWarnings("unchecked")
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("GameDidEndNotification")) {
			HeartsGame game = (HeartsGame) notification.getObject();
			if (game.playerDidWin(localPlayer)) {
				long myScore = game.scoreForPlayer(localPlayer);
				// Starts at 1000 so the first opponent's margin replaces it; with no other players
				// it stays 1000.
				long leastDifference = 1000;
				
				for (Player player : game.getPlayers()) {
					if (!player.equals(localPlayer)) {
						// Margin is each opponent's score minus ours, and the smallest margin must
						// reach the configured "value". Example: our 20 against 45, 38 and 60
						// gives 18, which qualifies for a value of 15.
						long difference = game.scoreForPlayer(player) - myScore;
						if (difference < leastDifference) {
							leastDifference = difference;
						}
					}
				}
			
				Map<String, Object> achievementData = (Map<String, Object>) HeartsAchievementUtil.getHeartsAchievementData().get(achievement.getKey());
				Number value = (Number) achievementData.get("value");
				if (leastDifference >= value.longValue()) {
					achievement.setProgress(1.0);
					return true;
				}
			}
		}
		
		return false;
	}
}
