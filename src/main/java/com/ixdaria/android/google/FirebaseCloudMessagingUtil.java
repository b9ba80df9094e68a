/*
 * Fetches the Firebase Cloud Messaging token and broadcasts it through NotificationCenter.
 * registerForGoogleCloudMessaging first checks that Google Play services are available, then asks
 * Firebase for the token asynchronously. On success the token goes out under
 * FirebaseCloudMessagingDidRegisterNotification, stored in the info map under
 * FirebaseCloudMessagingRegistrationIdUserInfoKey. Failures are only logged, so observers hear
 * nothing when Play services are missing or the token request fails.
 */
package com.ixdaria.android.google;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseCloudMessagingUtil
{
	// Notifications
	public static final String FirebaseCloudMessagingDidRegisterNotification = "FirebaseCloudMessagingDidRegisterNotification";
	public static final String FirebaseCloudMessagingRegistrationIdUserInfoKey = "FirebaseCloudMessagingRegistrationIdUserInfoKey";

	// Logging
	private final static Logger logger = LoggerFactory.getLogger("FirebaseCloudMessagingUtil");

	private NotificationCenter notificationCenter;

	public FirebaseCloudMessagingUtil()
	{
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		DependencyInjector.registerObject(this);
	}

	public void registerForGoogleCloudMessaging()
	{
		if (checkPlayServices())
		{
			registerInBackground();
		}
		else
		{
			logger.info("No valid Google Play Services APK found.");
		}
	}

	private boolean checkPlayServices()
	{
		return AndroidUtils.isGooglePlayServicesAvailable();
	}

	private void registerInBackground()
	{
		FirebaseMessaging.getInstance().getToken()
			.addOnCompleteListener(new OnCompleteListener<String>()
			{
				@Override
				public void onComplete(Task<String> task)
				{
					// A failed task has no result, so it is logged and the listener returns before
					// registrationComplete is called.
					if (!task.isSuccessful())
					{
						logger.warn("Firebase Cloud Messaging getInstanceId failed", task.getException());
						return;
					}
					String token = task.getResult();
					registrationComplete(token);
				}
			});
	}

	private void registrationComplete(String token)
	{
		Map<String, Object> info = new HashMap<String, Object>();
		info.put(FirebaseCloudMessagingRegistrationIdUserInfoKey, token);

		// Observers read the token from the info map, and this instance is passed as the sender.
		notificationCenter.postNotification(FirebaseCloudMessagingDidRegisterNotification, this, info);
	}

	public void setNotificationCenter(NotificationCenter notificationCenter)
	{
		this.notificationCenter = notificationCenter;
	}
}
