/*
 * Counts the local player's wins in userData "GamesWon" and maps the total onto the "champion"
 * tiers from the shared data, using the raise-only form of AchievementUtil.updateAchievement.
 * Losses and other notifications return false with no change.
 */
package com.ixdaria.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementUtil;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.notification.Notification;

import java.util.List;
import java.util.Map;

public class ChampionAchievementObserver extends BaseAchievementObserver {
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("GameDidEndNotification")) {
			CardGame game = (CardGame)notification.getObject();
			
			if (game.playerDidWin(localPlayer)) {
				long score = 0;
				
				if (achievement.getUserData().get("GamesWon") != null) {
					score = ((Number)achievement.getUserData().get("GamesWon")).longValue();
				}
				
				score++;
				
				achievement.getUserData().put("GamesWon", score);
				
				// Read from the cached shared data on every win. The casts expect a map holding a
				// list of numbers.
				List<? extends Number> tiers = (List<? extends Number>)((Map<String, Object>)AchievementUtil.getSharedAchievementData().get("champion")).get("tiers");
				
				AchievementUtil.updateAchievement(achievement, tiers, score, true);
				
				if (achievement.getProgress() < 1.0) {
					// With tiers [10,50,100] and 12 wins, the level ordinal is 1, so 50-12 = 38
					// more wins are needed to reach ordinal 2.
					long numberToGo = tiers.get(achievement.getLevel().ordinal()).longValue() - score;
					
					String unit = "games";
					
					if (numberToGo == 1) {
						unit = "game";
					}
					
					achievement.setProgressText(String.format("You need to win %s more %s to earn %s.", decimalFormatter.format(numberToGo), unit, AchievementUtil.getNameForAchievementLevel(AchievementLevel.values()[achievement.getLevel().ordinal() + 1])));
				}
				
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
