package com.ixdaria.hearts.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.observer.BaseAchievementObserver;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.notification.Notification;

/**
 * The achievement observer for the Hearts Ouch achievement.
 * 
 * This observer listens for Hand End notifications in which the local player
 * took exactly 25 points in the hand.
 * 
 * For implementation details see the parent class
 * {@link com.ixdaria.achievements.observer.BaseAchievementObserver}.
 *
 */
public class HeartsOuchAchievementObserver extends BaseAchievementObserver {
	@Override
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("HandDidEndNotification")) {
			HeartsHand hand = (HeartsHand) notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);
			// Exactly 25 points are needed; 24 or 26 do not qualify. Only the local player's
			// points for this hand are checked, not the game total.
			if (hand.pointsForPlayer(localPlayer) == 25) {
				achievement.setProgress(1.0);
				return true;
			}
		} 
			
		return false;
	}
}
