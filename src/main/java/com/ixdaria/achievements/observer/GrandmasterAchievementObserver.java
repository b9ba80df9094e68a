/*
 * Counts the local player's wins in userData "GamesWon" toward one target, read once from the
 * shared "grandmaster" value when the observer is constructed. Losses and other notifications
 * return false. Progress and text are rewritten on every win.
 */
package com.ixdaria.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementUtil;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.notification.Notification;

import java.util.Map;

public class GrandmasterAchievementObserver extends BaseAchievementObserver {
	
	private int gamesWonToAchieve;
	
	public GrandmasterAchievementObserver() {
		gamesWonToAchieve = ((Number)((Map<String, Object>)AchievementUtil.getSharedAchievementData().get("grandmaster")).get("value")).intValue();
	}
	
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("GameDidEndNotification")) {
			CardGame game = (CardGame)notification.getObject();
			
			if (game.playerDidWin(localPlayer)) {
				long gamesWon = 0;
				
				if (achievement.getUserData().get("GamesWon") != null) {
					gamesWon = ((Number)achievement.getUserData().get("GamesWon")).longValue();
				}
				
				gamesWon++;
				
				achievement.getUserData().put("GamesWon", gamesWon);
				
				// Wins divided by the target with no cap. Target 100 and 25 wins gives 0.25, and
				// progress keeps rising past 1.0.
				achievement.setProgress((double)gamesWon / gamesWonToAchieve);
				
				// Reaches zero, then goes negative once the target is met. The text is still set
				// with that number.
				long numberToGo = gamesWonToAchieve - gamesWon;
				String unit = "games";
				if (numberToGo == 1) {
					unit = "game";
				}
				
				achievement.setProgressText(String.format("You need to win %s more %s.", decimalFormatter.format(numberToGo), unit));
				
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
