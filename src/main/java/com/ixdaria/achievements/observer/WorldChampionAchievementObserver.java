/*
 * Counts multiplayer games won by the local player in the achievement's "GamesWon" user data,
 * passes the total to AchievementUtil against the "worldchampion" tiers, and rewrites the progress
 * text while below full progress.
 */
package com.ixdaria.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementUtil;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.notification.Notification;

import java.util.List;
import java.util.Map;

public class WorldChampionAchievementObserver extends BaseAchievementObserver {

	public boolean updateAchievement(Achievement achievement, Notification notification) {

		if (notification.getName().equals("GameDidEndNotification")) {
			CardGame game = (CardGame)notification.getObject();

			// Single-player games are skipped here, and lost multiplayer games fall through to
			// false, so only multiplayer wins are counted.
			if (!game.isMultiplayer()) {
				return false;
			}
			
			if (game.playerDidWin(this.localPlayer)) {
				long gamesWon = achievement.getUserData().get("GamesWon") != null ? ((Number)achievement.getUserData().get("GamesWon")).longValue() : 0;
				gamesWon++;
				achievement.getUserData().put("GamesWon", gamesWon);

				List<Number> levels = (List<Number>)((Map<String,Object>)AchievementUtil.getSharedAchievementData().get("worldchampion")).get("tiers");
				long progress = gamesWon;
				
				AchievementUtil.updateAchievement(achievement, levels, progress, true);
				
				if (achievement.getProgress() < 1.0) {
					// Games left are the tier value at the current level index minus wins; tier 10
					// with 9 wins gives "1 more multiplayer game", singular because the count is
					// 1.
					long gamesNeeded = levels.get(achievement.getLevel().ordinal()).longValue() - progress;
					
					achievement.setProgressText(String.format("You need to win %s more multiplayer %s to earn %s.", this.decimalFormatter.format(gamesNeeded), (gamesNeeded == 1L ? "game" : "games"), AchievementUtil.getNameForAchievementLevel(AchievementLevel.values()[achievement.getLevel().ordinal() + 1])));
				}
				
				return true;
			}
		}
		
		return false;
	}
}
