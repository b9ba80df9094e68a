package com.ixdaria.android.view;

import android.app.Activity;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

/**
 * Class monitoring which activity is currently active.
 *
 * The current activity is registered in the DependencyInjector as "CurrentActivity".
 */
public class AstarActivityMonitor
{
	/**
	 * The current Activity with focus (or null if no Activity has focus).
	 */
	Activity currentActivity;

	/**
	 * The NotificationCenter.
	 */
	private NotificationCenter notificationCenter;


	/**
	 * Default constructor. Uses DependencyInjector to register & get dependencies.
	 */
	public AstarActivityMonitor()
	{
		// The addObserver calls below need notificationCenter to be set by this call.
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

		// Observers are called by method name, so these strings must match the method names below.
		notificationCenter.addObserver(this, "activityDidResume", "ActivityDidResumeNotification");
		notificationCenter.addObserver(this, "activityDidPause", "ActivityDidPauseNotification");

		DependencyInjector.registerObject(this, "AstarActivityMonitor");
	}


	/**
	 * Called when an Activity gets focus (calls onResume()).
	 *
	 * This method simply stores the activity at the monitor, so it can be accessed later.
	 *
	 * @param n Activity Notification.
	 */
	public void activityDidResume(Notification n)
	{
		// The posting activity passes itself as the notification object, so the cast holds for
		// AstarActivity and AstarPreferenceActivity.
		currentActivity = (Activity)n.getObject();

		// Replaces whatever was registered as "CurrentActivity" before.
		DependencyInjector.registerObject(currentActivity, "CurrentActivity");
	}

	/**
	 * Called when an Activity loses focus (calls onPause()).
	 *
	 * Clears the reference to the current activity if it is the one being paused.
	 *
	 * @param n Activity Notification.
	 */
	public void activityDidPause(Notification n)
	{
		// This old activity's pause might happen after the new activity's resume.
		// In this case we don't want to zero out the current activity property.
		if(currentActivity == n.getObject())
		{
			currentActivity = null;

			// Registering null clears the global "CurrentActivity" as well as the field.
			DependencyInjector.registerObject(null, "CurrentActivity");
		}
	}


	public Activity getCurrentActivity()
	{
		return currentActivity;
	}

	/**
	 * True from an activity's onResume until that same activity's onPause.
	 */
	public boolean isAppInForeground()
	{
		return currentActivity != null;
	}


	/**
	 * Set the NotificationCenter.
	 */
	public void setNotificationCenter(NotificationCenter notificationCenter)
	{
		this.notificationCenter = notificationCenter;
	}
}
