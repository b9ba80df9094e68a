package com.ixdaria.achievements.observer;

import com.ixdaria.accountclient.FriendService;
import com.ixdaria.accountclient.model.FriendInfo;
import com.ixdaria.achievements.Achievement;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.notification.Notification;

import java.util.List;

/**
 * Update the Socializer achievement when a multiplayer game ends and a
 * remote friend was part of the same multiplayer game.
 */
public class SocializerAchievementObserver extends BaseAchievementObserver {

	FriendService friendService;
	
	MultiplayerState multiplayerState;
	
	/**
	 * Set when a multiplayer game starts, once the friend list has been
	 * fetched, if one of the remote players is a friend of the local player
	 * (according to our FriendService).
	 */
	boolean gameIncludesAFriend;

	
	public SocializerAchievementObserver() {
		
		DependencyInjector.requestInjection(this, "FriendService", "friendService");
		DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
	}
	
	@Override
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("GameDidStartNotification")) {

			// Reset at every game start so a friend from an earlier game doesn't carry over.
			this.gameIncludesAFriend = false;
			
			CardGame game = (CardGame)notification.getObject();
		
			if (game.isMultiplayer()) {
				
				// The lookup completes asynchronously, so the flag is set only if the callback
				// runs before the game ends. The callback ignores both succeeded and the fresh
				// list. It asks friendService about each player other than self.
				this.friendService.getFriends(new FriendService.FriendCompletionHandler() {
				
					@Override
					public void onComplete(boolean succeeded, List<FriendInfo> freshFriendList) {
						
						for (PlayerInfo playerInfo : SocializerAchievementObserver.this.multiplayerState.getPlayerInfos()) {
							if (!playerInfo.isSelf() && friendService.isFriendsWithUserId(playerInfo.getUserId())) {
								SocializerAchievementObserver.this.gameIncludesAFriend = true;
							}
						}
					}
				});
			}
		}
		
		if (notification.getName().equals("GameDidEndNotification")) {
			CardGame game = (CardGame)notification.getObject();
		
			// There is no counter: a single multiplayer game with a friend sets progress straight
			// to 1.0.
			if (game.isMultiplayer() && this.gameIncludesAFriend) {
				
				achievement.setProgress(1.0);
				
				return true;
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
