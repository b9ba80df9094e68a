/*
 * Grants an achievement when the local player passes three Aces in a Hearts card exchange. The one
 * method acts only on player-action notifications. It keeps only the local player's exchange
 * actions and sets progress to complete when all three exchanged cards are Aces. Every other
 * notification leaves the achievement untouched and returns false.
 */
package com.ixdaria.hearts.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.observer.BaseAchievementObserver;
import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.hearts.action.HeartsExchangeAction;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.notification.Notification;

/**
 * The achievement observer for the Hearts Ace Hater achievement.
 * 
 * For implementation details see the parent class
 * {@link com.ixdaria.achievements.observer.BaseAchievementObserver}.
 *
 */
public class HeartsAceHaterAchievementObserver extends BaseAchievementObserver {
	@Override
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("PlayerDidTakeActionNotification")) {
			Player player = (Player) notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerKey);
			// localPlayer is inherited from BaseAchievementObserver, so actions taken by the other
			// seats are ignored.
			if (player.equals(localPlayer)) {
				Action a = (Action) notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerActionKey);
				if (a instanceof HeartsExchangeAction) {
					HeartsExchangeAction exchange = (HeartsExchangeAction) a;
					Card c1 = exchange.getC1();
					Card c2 = exchange.getC2();
					Card c3 = exchange.getC3();
					
					// All three passed cards must be Aces and suit is not checked, so passing Ace,
					// Ace, King changes nothing.
					if (c1.getRank() == Rank.Ace && c2.getRank() == Rank.Ace && c3.getRank() == Rank.Ace) {
						achievement.setProgress(1.0);
						return true;
					}
				}
			}
		}
		
		// False means this notification left the achievement unchanged.
		return false;
	}
}
