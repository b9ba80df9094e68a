package com.ixdaria.hearts.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.observer.BaseAchievementObserver;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.notification.Notification;

/**
 * The achievement observer for the Hearts Chase the Lady achievement.
 * 
 * This observer listens for tricks containing the Queen of Spades in Hearts games.
 * When the local user wins a trick containing the Queen of Spades then they get the achievemnt.
 * 
 * For implementation details see the parent class
 * {@link com.ixdaria.achievements.observer.BaseAchievementObserver}.
 *
 */
public class HeartsChaseTheLadyAchievementObserver extends BaseAchievementObserver {
	/**
	 * Completes the achievement when the local player is the reported winner of a trick holding
	 * the Queen of Spades. The winner comes from the notification's user info, not from the trick.
	 */
	@Override
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("TrickDidEndNotification")) {
			Player winner = (Player) notification.getUserInfoKey(CardGameNotifications.UserInfoTrickWinnerKey);
			if (winner.equals(localPlayer)) {
				Trick trick = (Trick) notification.getUserInfoKey(CardGameNotifications.UserInfoTrickKey);
				// Any card in the trick counts, whoever played it, so winning a trick with one's
				// own Queen qualifies too.
				for (Card c : trick.getCards()) {
					if (c.getSuit() == Suit.Spades && c.getRank() == Rank.Queen) {
						// We won a trick with the Queen of Spades.
						achievement.setProgress(1.0);
						return true;
					}
				}
			}
		}
		
		return false;
	}
}
