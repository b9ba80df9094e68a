package com.ixdaria.hearts.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.observer.BaseAchievementObserver;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.notification.Notification;

/**
 * The achievement observer for the Hearts Perfection achievement.
 * 
 * This observer listens for Hearts game end notifications in which the local user won the game
 * with zero points.
 * 
 * For implementation details see the parent class
 * {@link com.ixdaria.achievements.observer.BaseAchievementObserver}.
 *
 */
public class HeartsPerfectionAchievementObserver extends BaseAchievementObserver {
	@Override
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("GameDidEndNotification")) {
			HeartsGame game = (HeartsGame) notification.getObject();
			// Both conditions use the game's final standing: the local player must have won and
			// must finish with a total of zero or less.
			if (game.playerDidWin(localPlayer)) {
				if (game.scoreForPlayer(localPlayer) <= 0) {
					// There shouldn't be any negative scores here but just in case.
					achievement.setProgress(1.0);
					return true;
				}
			}
		}
		
		return false;
	}
}
