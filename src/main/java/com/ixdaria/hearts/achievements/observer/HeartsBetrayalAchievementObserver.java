package com.ixdaria.hearts.achievements.observer;

import com.ixdaria.accountclient.FriendService;
import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.observer.BaseAchievementObserver;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.notification.Notification;

/**
 * The achievement observer for the Hearts Friendly Betrayal achievement.
 * 
 * This observer listens for Queen of Spades plays in Hearts multiplayer games.
 * When the user plays a Queen of Spades then they will receive the achievement
 * if the winner of the trick was a friend of the user.
 * 
 * For implementation details see the parent class
 * {@link com.ixdaria.achievements.observer.BaseAchievementObserver}.
 *
 */
public class HeartsBetrayalAchievementObserver extends BaseAchievementObserver {
	/**
	 * The friend service. Injected.
	 */
	FriendService friendService;
	
	/**
	 * The multiplayer state. Injected.
	 */
	MultiplayerState multiplayerState;
	
	/**
	 * Both services are requested by name from the dependency injector; the last argument names
	 * the field, which matches the setters below.
	 */
	public HeartsBetrayalAchievementObserver() {
		super();
		
		DependencyInjector.requestInjection(this, "FriendService", "friendService");
		DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
	}
	
	/**
	 * Completes the achievement when, in a multiplayer game, the local player's card in a finished
	 * trick is the Queen of Spades and a friend wins that trick.
	 */
	@Override
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("GameDidStartNotification")) {
			HeartsGame game = (HeartsGame) notification.getObject();
			if (game.isMultiplayer()) {
				// Load the friends list for the friend check at the end of a trick.
				friendService.getFriends(null);
			}
		}
		
		if (notification.getName().equals("TrickDidEndNotification")) {
			HeartsGame game = (HeartsGame) notification.getObject();
			if (game.isMultiplayer()) {
				HeartsHand hand = (HeartsHand) notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);
				Trick trick = (Trick) notification.getUserInfoKey(CardGameNotifications.UserInfoTrickKey);
				// Only the local player's own card in this trick is checked; who led and what else
				// was played do not matter.
				Card c = trick.getCardForPlayer(localPlayer, hand);
				if (c.getSuit() == Suit.Spades && c.getRank() == Rank.Queen) {	
					// Find the multiplayer info of the trick winner by seat position.
					Player winner = trick.getWinner();
					PlayerInfo winnerInfo = null;
					// Winners are matched to multiplayer infos only by seat position; if no info
					// has the winner's position, winnerInfo stays null and nothing is awarded.
					for (PlayerInfo playerInfo : multiplayerState.getPlayerInfos()) {
						if (playerInfo.getPosition() == winner.getPosition()) {
							winnerInfo = playerInfo;
							break;
						}
					}
					// isSelf stops the local user from earning this by winning the trick holding
					// their own Queen, so the friend check runs only for another player.
					if (winnerInfo != null && !winnerInfo.isSelf() && friendService.isFriendsWithUserId(winnerInfo.getUserId())) {
						// This was a betrayal of your friend!
						achievement.setProgress(1.0);
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public void setFriendService(FriendService friendService) {
		this.friendService = friendService;
	}
	
	public void setMultiplayerState(MultiplayerState multiplayerState) {
		this.multiplayerState = multiplayerState;
	}
}
