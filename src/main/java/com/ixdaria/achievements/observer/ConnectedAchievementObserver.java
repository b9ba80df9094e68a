/*
 * Completes the achievement at the end of any multiplayer game, whether won or lost. Single-player
 * game ends and all other notifications return false with no change.
 */
package com.ixdaria.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.notification.Notification;

public class ConnectedAchievementObserver extends BaseAchievementObserver {
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("GameDidEndNotification")) {
			CardGame game = (CardGame)notification.getObject();
			
			if (game.isMultiplayer()) {
				achievement.setProgress(1.0);
				
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
