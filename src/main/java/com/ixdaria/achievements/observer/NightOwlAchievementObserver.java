/*
 * Completes the achievement when a game end shows the local player won while the hour is 2 or 3.
 * The time comes from the injected TimeSource. The hour is read through a Calendar in the default
 * time zone.
 */
package com.ixdaria.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.galroren.util.TimeSource;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class NightOwlAchievementObserver extends BaseAchievementObserver {
	
	TimeSource timeSource;
	
	public NightOwlAchievementObserver() {
		DependencyInjector.requestInjection(this, "TimeSource", "timeSource");
	}
	
	@Override
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("GameDidEndNotification")) {
			CardGame game = (CardGame)notification.getObject();
			
			if (game.playerDidWin(localPlayer)) {
				Calendar calendar = GregorianCalendar.getInstance();
				calendar.setTime(new Date(timeSource.getCurrentTime()));
				
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				
				// HOUR_OF_DAY runs 0 to 23, so this covers 02:00:00 through 03:59:59.
				if ((hour == 2) || (hour == 3)) {
					achievement.setProgress(1);
					
					return true;
				}
			}
		}
		
		// Losses, other hours and other notifications all end here with no change.
		return false;
	}
	
	public void setTimeSource(TimeSource timeSource) {
		this.timeSource = timeSource;
	}
}
