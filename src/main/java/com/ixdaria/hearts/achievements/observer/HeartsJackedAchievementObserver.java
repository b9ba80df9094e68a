package com.ixdaria.hearts.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.observer.BaseAchievementObserver;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.notification.Notification;

/**
 * The achievement observer for the Hearts Jack of Diamonds achievement.
 * 
 * This observer listens for Jack of Diamonds plays in Hearts games with the variation enabled.
 * When the local user wins a trick containing the Jack of Diamonds then they get the achievemnt.
 * 
 * For implementation details see the parent class
 * {@link com.ixdaria.achievements.observer.BaseAchievementObserver}.
 *
 */
public class HeartsJackedAchievementObserver extends BaseAchievementObserver {
	/**
	 * Completes the achievement when the local player wins a trick holding the Jack of Diamonds.
	 */
	@Override
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("TrickDidEndNotification")) {
			HeartsGame game = (HeartsGame) notification.getObject();
			// The Jack only matters when that option is on for this game, so tricks in games
			// without it never count.
			if (game.getOptions().isJackOfDiamonds()) {
				Player winner = (Player) notification.getUserInfoKey(CardGameNotifications.UserInfoTrickWinnerKey);
				if (winner.equals(localPlayer)) {
					Trick t = (Trick) notification.getUserInfoKey(CardGameNotifications.UserInfoTrickKey);
					// Any card in the won trick counts, so winning one's own Jack qualifies as
					// much as taking another player's.
					for (Card c : t.getCards()) {
						if (c.getRank() == Rank.Jack && c.getSuit() == Suit.Diamonds) {
							// We won a trick with the Jack of Diamonds.
							achievement.setProgress(1.0);
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
}
