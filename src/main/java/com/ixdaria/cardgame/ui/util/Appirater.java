/*
 * Decides on each launch whether to show the rating dialog, keeping counters, flags and timestamps
 * in one private SharedPreferences file named after the package plus ".appirater". Every threshold
 * is read from the injected AppConfig under the four public keys. declineToRate and appWasRated
 * use the static context that appLaunched stores, so appLaunched must have run before either is
 * called. rateApp marks the app as rated and then opens the store page. significantEvent only
 * raises a stored event counter.
 */
package com.ixdaria.cardgame.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.view.UserSatisfactionDialog;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.exception.ExceptionHandler;
import com.galroren.exception.LoggingExceptionHandler;

public class Appirater {
	
	/**
	 * These four are AppConfig keys, not preference keys; each holds a day count or a launch
	 * count.
	 */
	public static final String DaysBeforeRemindingKey = "AppiratorDaysBeforeReminding";
	public static final String DaysUntilPromptKey = "AppiratorDaysUntilPromptKey";
	public static final String LaunchesUntilPromptKey = "AppiratorLaunchesUntilPrompt";
	public static final String DaysBetweenInAppRatingRequestsKey = "AppiraterDaysBetweenInAppRatingRequests";
	
	private static Context context;
	
	private static final String PREF_EVENT_COUNT = "event_count";
	private static final String PREF_LAUNCH_COUNT = "launch_count";
	private static final String PREF_APP_VERSION_CODE = "versioncode";
	private static final String PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch";
	private static final String PREF_DATE_REMINDER_PRESSED = "date_reminder_pressed";
	private static final String PREF_DONT_SHOW = "dontshow";
	private static final String PREF_RATE_CLICKED = "rateclicked";
	private static final String PREF_DATE_LAST_RATING = "date_lastrating";
	
	/**
	 * Call this to trigger the Rate dialog if the conditions for requesting an app rating are met.
	 * Normally called starting new Activities or the main app entry point.
	 * 
	 * @param activityContext
	 */
	public static void appLaunched(Context activityContext) {
		// The application context stays valid after the calling activity finishes, so the static
		// declineToRate and appWasRated can use it later.
		context = activityContext.getApplicationContext();
		
		boolean testModeEnabled = activityContext.getResources().getBoolean(R.bool.appirator_test_mode);
		
		// Every method builds this same file name, so a change here must be made in all of them or
		// their state will split.
		SharedPreferences prefs = activityContext.getSharedPreferences((activityContext.getPackageName() + ".appirater"), Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		
		long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0);
		long event_count = prefs.getLong(PREF_EVENT_COUNT, 0);
		long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
		long date_reminder_pressed = prefs.getLong(PREF_DATE_REMINDER_PRESSED, 0);
		
		long date_lastRating = prefs.getLong(PREF_DATE_LAST_RATING, 0);
	
		boolean dontShow = prefs.getBoolean(PREF_DONT_SHOW, false);
		boolean rateClicked = prefs.getBoolean(PREF_RATE_CLICKED, false);
		
		try {
			PackageInfo pInfo = activityContext.getPackageManager().getPackageInfo(activityContext.getPackageName(), 0);
			final int versionCode = pInfo.versionCode;
			
			// The app is being launched for the first time or for the first time since an update.
			if (prefs.getInt(PREF_APP_VERSION_CODE, 0) != versionCode) {
				launch_count = 0;
				event_count = 0;
				date_firstLaunch = 0;
				dontShow = false;
				rateClicked = false;
				editor.putInt(PREF_APP_VERSION_CODE, versionCode);
				editor.putBoolean(PREF_DONT_SHOW, false);
				editor.putLong(PREF_EVENT_COUNT, 0);
				editor.putBoolean(PREF_RATE_CLICKED, false);
			} else {
				editor.putInt(PREF_APP_VERSION_CODE, versionCode);
			}
		} catch (Exception e) {
			// If the package lookup fails, the handler gets the exception and the method goes on
			// with the stored values left unreset.
			getExceptionHandler().handleException(e);
		}
		
		if (testModeEnabled) {
			// In test mode the dialog shows on every launch, whatever the counters hold, and the
			// launch count is not advanced.
			showRateDialog(activityContext, editor);
		} else {
			launch_count++;
			editor.putLong(PREF_LAUNCH_COUNT, launch_count);
			
			// A first-launch date of 0 means unset, either on a fresh install or after the version
			// reset above.
			if (date_firstLaunch == 0) {
				date_firstLaunch = System.currentTimeMillis();
				editor.putLong(PREF_DATE_FIRST_LAUNCHED, date_firstLaunch);
			}
			
			AppConfig appConfig = (AppConfig)DependencyInjector.getObjectWithGlobalId("AppConfig");
			int launchesUntilPrompt = appConfig.getInteger(LaunchesUntilPromptKey);
			
			if (!dontShow && !rateClicked && launch_count >= launchesUntilPrompt) {
				// Days are converted to milliseconds. For example, 3 days gives 3 × 86400 × 1000 =
				// 259,200,000 ms after the first launch.
				long date_diff = appConfig.getInteger(DaysUntilPromptKey) * 86400 * 1000L;
				
				if (System.currentTimeMillis() >= (date_firstLaunch + date_diff)) {
					// A reminder date of 0 means no reminder was recorded, so the gap since the
					// last rating applies instead. A last-rating date of 0 (never rated) passes at
					// once.
					if (date_reminder_pressed == 0) {
						date_diff = appConfig.getInteger(DaysBetweenInAppRatingRequestsKey) * 86400 * 1000L;
						
						if (System.currentTimeMillis() >= (date_lastRating + date_diff)) {
							showRateDialog(activityContext, editor);
						}
					} else {
						date_diff = appConfig.getInteger(DaysBeforeRemindingKey) * 86400 * 1000L;
						
						if (System.currentTimeMillis() >= (date_reminder_pressed + date_diff)) {
							showRateDialog(activityContext, editor);
						}
					}
				}

			}
		}
		
		// commit writes synchronously every edit made above, including the version code and launch
		// count. showRateDialog does not use the editor.
		editor.commit();
	}
	
	public static void rateApp(Context context) {
		// Marking the app as rated first stops later launches from prompting, even if the store
		// activity then fails to start.
		appWasRated();
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(context.getString(R.string.appirator_market_url), context.getPackageName()))));
	}

	/**
	 * Call this when the user performs a "significant event". This will trigger later calls to appLaunched to show a rating dialog.
	 * Normally used when a user has completed an action that's a big achievement in the app, or used a particularly "engaged" feature.
	 * 
	 * @param activityContext
	 */
	public static void significantEvent(Context activityContext) {
		boolean testModeEnabled = activityContext.getResources().getBoolean(R.bool.appirator_test_mode);
		
		SharedPreferences prefs = activityContext.getSharedPreferences(activityContext.getPackageName() + ".appirater",  Context.MODE_PRIVATE);
		
		boolean dontShow = prefs.getBoolean(PREF_DONT_SHOW, false);
		boolean rateClicked = prefs.getBoolean(PREF_RATE_CLICKED, false);
		
		// Once the user has declined or rated, the counter is frozen until the next version reset,
		// except in test mode. apply writes asynchronously, unlike the commits elsewhere.
		if (testModeEnabled || (!dontShow && !rateClicked)) {
			long event_count = prefs.getLong(PREF_EVENT_COUNT, 0);
			++event_count;
			
			prefs.edit().putLong(PREF_EVENT_COUNT, event_count).apply();
		}
	}
	
	private static void showRateDialog(Context activityContext, Editor editor) {
		// The cast needs a real Activity; an application context passed to appLaunched would throw
		// ClassCastException here.
		Activity activity = (Activity) activityContext;
		
		// A dialog cannot be attached to a finishing activity, so the attempt is reported to
		// analytics and skipped.
		if (activity.isFinishing()) {
			Analytics analytics = (Analytics) DependencyInjector.getObjectWithGlobalId("Analytics");
			analytics.trackError("Appirator/AttemptToShowDialogForDisposedActivity");
			
			return;
		}
		
		UserSatisfactionDialog cd = new UserSatisfactionDialog(activity);
		cd.show();
	}
	
	public static void declineToRate() {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".appirater",  Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		// This stops all prompting until a new version code clears the flag.
		editor.putBoolean(PREF_DONT_SHOW, true);
		editor.commit();
	}
	
	public static void appWasRated() {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".appirater",  Context.MODE_PRIVATE);
		Editor editor = prefs.edit();

		if (editor != null) {
			// The timestamp outlives the version reset and becomes the base for the
			// between-ratings interval.
			editor.putLong(PREF_DATE_LAST_RATING, System.currentTimeMillis());
			editor.putBoolean(PREF_RATE_CLICKED, true);
			
			editor.commit();
		}
	}
	
	private static ExceptionHandler getExceptionHandler() {
		ExceptionHandler exceptionHandler = (ExceptionHandler)DependencyInjector.getObjectWithGlobalId("ExceptionHandler");
		
		if (exceptionHandler != null) {
			return exceptionHandler;
		}
		
		// This is the fallback when no handler is registered under that ID.
		return new LoggingExceptionHandler();
	}
}
