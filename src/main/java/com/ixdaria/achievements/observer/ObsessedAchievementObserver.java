/*
 * Tracks a daily play streak as a list of "yyyy-MM-dd" day strings kept in the achievement's user
 * data under "ConsecutiveDaysArray". A game-end notification adds today, keeps the earlier days
 * only if yesterday is among them, and passes the list length to AchievementUtil as progress
 * against the "obsessed" tiers. A refresh-requested notification clears the list and zeroes
 * progress once neither today nor yesterday is stored. Both paths read the clock from the injected
 * TimeSource, which must be set before any notification arrives.
 */
package com.ixdaria.achievements.observer;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementUtil;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.galroren.exception.ExceptionHandler;
import com.galroren.util.TimeSource;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObsessedAchievementObserver extends BaseAchievementObserver {

	private static final Logger logger = LoggerFactory.getLogger("ObsessedAchievementObserver");
	
	/**
	 * Requested by name from DependencyInjector in the constructor; gives the current time in
	 * milliseconds for both notification paths.
	 */
	TimeSource timeSource;
	
	/**
	 * Writes and parses the stored day keys; it and every Calendar below use the default time
	 * zone, so "today" and "yesterday" are the same local days the keys were written in.
	 */
	DateFormat dataFormatter;
	DateFormat friendlyFormatter;
	
	private ExceptionHandler exceptionHandler;
	
	public ObsessedAchievementObserver() {
		
		DependencyInjector.requestInjection(this, "TimeSource", "timeSource");		
		DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
		
		this.dataFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		this.dataFormatter.setTimeZone(TimeZone.getDefault());

		this.friendlyFormatter = new SimpleDateFormat("MMM d", Locale.US);
		this.friendlyFormatter.setTimeZone(TimeZone.getDefault());
	}

	public boolean updateAchievement(Achievement achievement, Notification notification) {

		if (notification.getName().equals("AchievementNotificationRefreshRequested")) {
			List<String> consecutiveDaysArray = (List<String>)achievement.getUserData().get("ConsecutiveDaysArray");

			if (consecutiveDaysArray != null && consecutiveDaysArray.size() > 0) {

				Date today = new Date(this.timeSource.getCurrentTime());
				String todayStr = this.dataFormatter.format(today);

				Calendar yesterdayCal = Calendar.getInstance(this.dataFormatter.getTimeZone());
				yesterdayCal.setTime(today);
				yesterdayCal.add(Calendar.DAY_OF_MONTH, -1);
				Date yesterday = yesterdayCal.getTime();
				String yesterdayStr = this.dataFormatter.format(yesterday);

				// The streak survives a refresh while the latest play is today or yesterday, since
				// a game later today can still extend it.
				boolean breakStreak = true;

				for (String string : consecutiveDaysArray) {
					if (string.equals(todayStr) || string.equals(yesterdayStr)) {
						breakStreak = false;
						break;
					}
				}

				if (breakStreak) {
					// If the last stored day cannot be parsed, this current time is kept, and the
					// message then names tomorrow.
					Date lastDay = new Date(this.timeSource.getCurrentTime());

					try {
						lastDay = this.dataFormatter.parse(consecutiveDaysArray.get(consecutiveDaysArray.size() - 1));
					} catch (ParseException e) {
						this.exceptionHandler.handleException(e);
					}

					// The break day is the day after the last recorded play: a streak last played
					// on a Monday is reported as broken on Tuesday.
					Calendar newYesterdayCal = Calendar.getInstance(this.dataFormatter.getTimeZone());
					newYesterdayCal.setTime(lastDay);
					newYesterdayCal.add(Calendar.DAY_OF_MONTH, 1);
					Date newYesterday = newYesterdayCal.getTime();

					consecutiveDaysArray.clear();
					achievement.getUserData().put("ConsecutiveDaysArray", consecutiveDaysArray);

					achievement.setProgress(0.0);

					achievement.setProgressText(String.format("Your last streak was broken on %s. Start a new one today!", this.friendlyFormatter.format(newYesterday)));

					return true;
				}
			}
			
		}
		
		if (notification.getName().equals("GameDidEndNotification")) {
			List<String> consecutiveDaysArray = (List<String>)achievement.getUserData().get("ConsecutiveDaysArray");
			
			if (consecutiveDaysArray == null) {
				consecutiveDaysArray = new ArrayList<String>();
			}

			Date today = new Date(this.timeSource.getCurrentTime());
			String todayStr = this.dataFormatter.format(today);

			// A second game on the same day returns false and leaves progress and text as they
			// were.
			for (String string : consecutiveDaysArray) {
				if (string.equals(todayStr)) {
					// We've already played today
					return false;
				}
			}
			
			consecutiveDaysArray.add(todayStr);
			
			Calendar yesterdayCal = Calendar.getInstance(this.dataFormatter.getTimeZone());
			yesterdayCal.setTime(today);
			yesterdayCal.add(Calendar.DAY_OF_MONTH, -1);
			Date yesterday = yesterdayCal.getTime();
			String yesterdayStr = this.dataFormatter.format(yesterday);
			
			// Days are appended in play order, so with today added the streak continues only if
			// yesterday is present; Mon, Tue then Wed gives three entries, while Mon then Wed
			// restarts at one.
			boolean alreadyPlayedYesterday = false;
			
			for (String string : consecutiveDaysArray) {
				if (string.equals(yesterdayStr)) {
					alreadyPlayedYesterday = true;
					break;
				}
			}
			
			if (!alreadyPlayedYesterday) {
				consecutiveDaysArray.clear();
				
				consecutiveDaysArray.add(todayStr);
			}
			
			achievement.getUserData().put("ConsecutiveDaysArray", consecutiveDaysArray);

			List<Number> levels = (List<Number>)((Map<String,Object>)AchievementUtil.getSharedAchievementData().get("obsessed")).get("tiers");
			long progress = consecutiveDaysArray.size();
			
			AchievementUtil.updateResettableAchievement(achievement, levels, progress);
			
			if (achievement.getProgress() < 1.0) {
				// Days left are the tier value at the current level index minus the streak; tier 7
				// with a 3-day streak gives 4, and the end day is today plus 4 whole 24-hour
				// periods.
				long daysNeeded = levels.get(achievement.getLevel().ordinal()).longValue() - progress;

				Date lastDay = new Date(today.getTime());
				Date newYesterday = new Date(today.getTime() + daysNeeded * 1000L * 60 * 60 * 24);

				achievement.setProgressText(String.format("Last played %s. You need to play each day, through %s, to earn %s.", this.friendlyFormatter.format(lastDay), this.friendlyFormatter.format(newYesterday), AchievementUtil.getNameForAchievementLevel(AchievementLevel.values()[achievement.getLevel().ordinal() + 1])));
			}
			
			return true;
		}
		
		return false;
	}

	/**
	 * Don't use directly; this should be injected automatically.
	 * 
	 * @param timeSource			The TimeSource instance
	 */
	public void setTimeSource(TimeSource timeSource) {
		this.timeSource = timeSource;
	}

	/**
	 * Don't use directly; this should be injected automatically.
	 * 
	 * @param exceptionHandler			The ExceptionHandler instance
	 */
	public void setExceptionHandler(ExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}
}
