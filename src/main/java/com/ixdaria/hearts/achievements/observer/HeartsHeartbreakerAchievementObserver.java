package com.ixdaria.hearts.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.observer.BaseAchievementObserver;
import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.notification.Notification;

/**
 * The achievement observer for the Hearts Heartbreaker achievement.
 * 
 * This observer listens for PlayerDidTakeActionNotification notifications where the
 * player played a Heart card.
 * 
 * For implementation details see the parent class
 * {@link com.ixdaria.achievements.observer.BaseAchievementObserver}.
 *
 */
public class HeartsHeartbreakerAchievementObserver extends BaseAchievementObserver {
	/**
	 * This will let us stop listening for notifications once Hearts are broken.
	 */
	boolean heartsBroken;
	
	/**
	 * heartsBroken is reset at the start of every hand, and afterwards only actions seen before
	 * hearts open are examined.
	 */
	@Override
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("HandDidStartNotification")) {
			heartsBroken = false;
		} else if (notification.getName().equals("PlayerDidTakeActionNotification") && !heartsBroken) {
			HeartsHand hand = (HeartsHand) notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);
			Player player = (Player) notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerKey);
			// Any player's action can set heartsBroken below, but only the local player's card
			// play can complete the achievement.
			if (player.equals(localPlayer)) {
				Action a = (Action) notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerActionKey);
				if (a instanceof PlayCardAction) {
					PlayCardAction playAction = (PlayCardAction) a;
					if (playAction.getCard().getSuit() == Suit.Hearts) {
						// We played a Heart card so we broke hearts and are done here.
						achievement.setProgress(1.0);
						return true;
					}
				}
			}
			
			// Read after the local-player check so the action that opens hearts is still examined;
			// after that, every action notification in this hand is skipped.
			heartsBroken = hand.isHeartsOpen();
		}
		
		return false;
	}
}
