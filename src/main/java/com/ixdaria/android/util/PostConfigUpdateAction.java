package com.ixdaria.android.util;

import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

/**
 * Action that will be performed whenever AppConfig values are changed.
 */
public abstract class PostConfigUpdateAction
{
	/**
	 * The AppConfig instance.
	 */
	protected AppConfig appConfig;

	/**
	 * The NotificationCenter instance.
	 */
	protected NotificationCenter notificationCenter;


	/**
	 * Simple constructor. Uses DependencyInjector to inject dependencies.
	 */
	public PostConfigUpdateAction()
	{
		// The addObserver call below uses notificationCenter, so this injection must have set it
		// by the time the call returns.
		DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

		// The observer is called by method name, so renaming appConfigDidUpdate stops updates from
		// arriving.
		this.notificationCenter.addObserver(this, "appConfigDidUpdate", "AppConfigDidUpdateNotification");
	}


	/**
	 * Called if/when the AppConfig instance is updated.
	 *
	 * @param n The Notification.
	 */
	public abstract void appConfigDidUpdate(Notification n);


	public void setAppConfig(AppConfig appConfig)
	{
		this.appConfig = appConfig;
	}

	public void setNotificationCenter(NotificationCenter notificationCenter)
	{
		this.notificationCenter = notificationCenter;
	}
}
