/*
 * Tracks single-player consecutive wins in userData and passes them to
 * AchievementUtil.updateResettableAchievement, using tiers supplied by a subclass. A game start
 * records a timestamp and sets gameInProgress. A game end clears the flag and either increments
 * the streak or zeroes it. A new start that arrives while gameInProgress is still true, and within
 * the abandon threshold of the previous start, zeroes the streak. Multiplayer games are ignored at
 * both points.
 */
package com.ixdaria.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementUtil;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.galroren.util.TimeSource;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class BaseWinStreakAchievementObserver extends BaseAchievementObserver {
	
	DateFormat friendlyFormatter;
	TimeSource timeSource;
	
	/**
	 * Kept in memory, not in userData, so it starts false for each new instance.
	 */
	boolean gameInProgress;
	
	public BaseWinStreakAchievementObserver() {
		DependencyInjector.requestInjection(this, "TimeSource", "timeSource");
		
		friendlyFormatter = new SimpleDateFormat("MMM d", Locale.US);
		gameInProgress = false;
	}
	
	protected int getAbandonedGameThresholdMinutes() {
		return 5;
	}
	
	protected abstract List<? extends Number> getRequiredConsecutiveWinsByLevel();
	
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("GameDidStartNotification")) {
			CardGame game = (CardGame)notification.getObject();
			
			if (game.isMultiplayer()) {
				return false;
			}
			
			if (gameInProgress && (achievement.getUserData().get("LastGameStartedAtTimestamp") != null)) {
				long lastGameInMillis = ((Number)achievement.getUserData().get("LastGameStartedAtTimestamp")).longValue();
				
				// Whole seconds are compared with minutes*60. With the default of 5, a start less
				// than 300 seconds after the previous start counts as abandoning. Only the count,
				// progress and text are reset; the level waits for the next game end.
				if (((timeSource.getCurrentTime() - lastGameInMillis) / 1000) < (getAbandonedGameThresholdMinutes() * 60)) { 
					achievement.getUserData().put("ConsecutiveWins", 0L);
					achievement.setProgress(0);
					achievement.setProgressText(String.format("Your streak was broken by abandoning a game on %s. Start a new streak today!", friendlyFormatter.format(new Date(timeSource.getCurrentTime()))));
				}
			}
			
			// Overwritten on every single-player start, so the check compares against the latest
			// start.
			achievement.getUserData().put("LastGameStartedAtTimestamp", timeSource.getCurrentTime());
			
			gameInProgress = true;
			
			return true;
		} else if (notification.getName().equals("GameDidEndNotification")) {
			CardGame game = (CardGame)notification.getObject();
			
			if (game.isMultiplayer()) {
				return false;
			}
			
			gameInProgress = false;
			
			// A loss resets the streak to zero
			long consecutiveWins = 0;
			
			// A missing count is treated as zero, so the first win makes the streak 1.
			if (game.playerDidWin(localPlayer)) {
				Number consecutiveWinsNumber = (Number)achievement.getUserData().get("ConsecutiveWins");
				
				if (consecutiveWinsNumber != null) {
					consecutiveWins = consecutiveWinsNumber.longValue();
				}
				
				consecutiveWins++;
			}
			
			achievement.getUserData().put("ConsecutiveWins", consecutiveWins);
			
			List<? extends Number> tiers = getRequiredConsecutiveWinsByLevel();
			
			AchievementUtil.updateResettableAchievement(achievement, tiers, consecutiveWins);
			
			if (achievement.getProgress() < 1.0) {
				// While progress is below 1.0, the next tier exists. A pinned level counts down to
				// that level's next tier: with tiers [3,5], pinned level 1 and streak 2,
				// numberToGo is 5-2 = 3.
				long numberToGo = (tiers.get(achievement.getLevel().ordinal()).longValue() - consecutiveWins); 
				
				String unit = "wins";
				
				if (consecutiveWins == 1) {
					unit = "win";
				}
				
				String levelSuffix = "";
				
				// With a single tier, the next level's name is left out of the text.
				if (tiers.size() != 1) {
					levelSuffix = String.format(" for %s", AchievementUtil.getNameForAchievementLevel(AchievementLevel.values()[achievement.getLevel().ordinal() + 1]));
				}
				
				achievement.setProgressText(String.format("You're on a streak of %d single-player %s. %d to go%s! (Remember, quitting a game will end your streak)", consecutiveWins, unit, numberToGo, levelSuffix));
			}
			
			// Reports a change on every single-player game end, whether a win or a loss.
			return true;
		} else {
			return false;
		}
	}
	
	public void setTimeSource(TimeSource timeSource) {
		this.timeSource = timeSource;
	}
}
