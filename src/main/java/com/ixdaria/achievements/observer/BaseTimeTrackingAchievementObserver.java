/*
 * Accumulates play time into the achievement's userData "SecondsPlayed" counter and sets progress
 * toward a total supplied by the subclass. Each trick end or hand start closes the interval opened
 * by the previous such event, caps it, adds it, and opens the next interval. Any other
 * notification only turns pendingTimeMillis into a backdated startTime. startTime and
 * pendingTimeMillis persist between calls, so one instance follows one timeline.
 */
package com.ixdaria.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.util.TimeSource;

import java.util.Date;

public abstract class BaseTimeTrackingAchievementObserver extends BaseAchievementObserver {
	/**
	 * Cap on each counted interval: 120 seconds. An idle gap between events adds at most two
	 * minutes.
	 */
	public final static long TimeTrackingAchievementMaxTrickSeconds = 2 * 60;
	
	TimeSource timeSource;
	NotificationCenter notificationCenter;
	
	Date startTime;
	/**
	 * Milliseconds carried over while no startTime is set. They are either added directly on the
	 * next counting event or turned into a backdated startTime by any other notification.
	 */
	long pendingTimeMillis;
	
	public BaseTimeTrackingAchievementObserver() {
		DependencyInjector.requestInjection(this, "TimeSource", "timeSource");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
	}
	
	public abstract long getSecondsToAchieve();
	
	public boolean updateAchievement(Achievement achievement, Notification notification) {
		if (notification.getName().equals("TrickDidEndNotification") ||
				notification.getName().equals("HandDidStartNotification")) {
			
			long secondsAdded = 0;
			
			// The first counting event has neither a startTime nor pending time, so it adds zero
			// and only starts the clock.
			if (startTime != null) {
				long delta = timeSource.getCurrentTime() - startTime.getTime();
				
				// Integer division drops partial seconds, so 2,999 ms adds 2. The remainder is
				// lost because startTime is reset below.
				secondsAdded = delta / 1000;
				
			} else if (pendingTimeMillis > 0) {
				secondsAdded = pendingTimeMillis / 1000;
			}
			
			if (secondsAdded > TimeTrackingAchievementMaxTrickSeconds) {
				secondsAdded = TimeTrackingAchievementMaxTrickSeconds;
			}
			
			startTime = new Date(timeSource.getCurrentTime());
			
			Number secondsPlayedNumber = (Number)achievement.getUserData().get("SecondsPlayed");
			long secondsPlayed = 0;
			
			if (secondsPlayedNumber != null) {
				secondsPlayed = secondsPlayedNumber.longValue();
			}
			
			secondsPlayed += secondsAdded;
			
			achievement.getUserData().put("SecondsPlayed", secondsPlayed);
			
			// Progress is not clamped, so it passes 1.0 after the target is reached.
			achievement.setProgress((float)secondsPlayed / getSecondsToAchieve());
			
			// Goes negative past the target. Negative values fall into the seconds branch.
			long remainingSeconds = getSecondsToAchieve() - secondsPlayed;
			
			String unit;
			
			if (remainingSeconds < 60) {
				unit = "seconds";
				
				if (remainingSeconds == 1) {
					unit = "second";
				}
				
				achievement.setProgressText(String.format("You need to play for %d more %s to complete.", remainingSeconds, unit));
			} else if (remainingSeconds < 60 * 60) {
				long minutes = remainingSeconds / 60;
				unit = "minutes";
				
				if (minutes == 1) {
					unit = "minute";
				}
				
				achievement.setProgressText(String.format("You need to play for %d more %s to complete.", minutes, unit));
			} else if (remainingSeconds < 24 * 60 * 60) {
				long hours = remainingSeconds / 60 / 60;
				unit = "hours";
				
				if (hours == 1) {
					unit = "hour";
				}
				
				achievement.setProgressText(String.format("You need to play for %d more %s to complete.", hours, unit));
			} else {
				// For example, 90,000 seconds remaining gives 1 day and (90,000-86,400)/3,600 = 1
				// hour.
				long days = remainingSeconds / 60 / 60 / 24;
				long hours = (remainingSeconds - (days * 24 * 60 * 60)) / 60 / 60;
				
				String dayUnit = "days";
				if (days == 1) {
					dayUnit = "day";
				}
				
				String hourUnit = "hours";
				
				if (hours == 1) {
					hourUnit = "hour";
				}
				
				achievement.setProgressText(String.format("You need to play for %d %s, %d %s to complete.", days, dayUnit, hours, hourUnit));
			}
			
			pendingTimeMillis = 0;
			// Reports a change for every counting event, even when zero seconds were added.
			return true;
		} else {
			// Backdates startTime by the pending amount so the next counting event includes it.
			if (pendingTimeMillis > 0) {
				startTime = new Date(timeSource.getCurrentTime() - pendingTimeMillis);
				pendingTimeMillis = 0;
			}
			
			return false;
		}
	}
	
	public void setTimeSource(TimeSource timeSource) {
		this.timeSource = timeSource;
	}
	
	public void setNotificationCenter(NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}
}
