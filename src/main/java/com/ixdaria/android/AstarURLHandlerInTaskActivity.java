package com.ixdaria.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles an opened app URL. If this activity is the task root, the app's launch activity
 * is started with the URL; otherwise the URL is posted as a notification and this activity
 * finishes so the last app activity resumes.
 */
public class AstarURLHandlerInTaskActivity extends Activity {

	private static final Logger logger = LoggerFactory.getLogger("AstarURLHandlerInTaskActivity"); 
	
	private NotificationCenter notificationCenter;
	private Context context;
	
	/**
	 * The injector fills both fields through the setters below. onCreate uses them, so injection
	 * must be done before then.
	 */
	public AstarURLHandlerInTaskActivity() {
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		// This is read before finish(), so the branch below depends on how the activity was
		// launched.
		boolean isTaskRoot = isTaskRoot();
		
		// Finishing at once keeps this activity from ever showing. The rest of onCreate still
		// runs.
		finish();
		
		logger.debug("AstarURLHandlerInTaskActivity launched");
		
		if (isTaskRoot) {
			// Just show the app, since it's not currently running
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// This forwards the opened URL, so the launch activity can read it from its own
			// intent.
			launchIntent.setData(intent.getData());
				        	
			context.startActivity(launchIntent);
			
			logger.debug("AstarURLHandlerInTaskActivity showing main activity");
		}
		else {
			// Send a URL notification, the last app activity resumes
			sendURLNotification(intent);
			
			logger.debug("AstarURLHandlerInTaskActivity finishing to resume last app activity");
		}		
	}
	
	protected void sendURLNotification(Intent intent) {
		Uri uri = intent.getData();

		if (uri != null) {
			logger.debug("AstarURLHandlerInTaskActivity received URL: {}", uri);

			Map<String, Object> userInfo = new HashMap<String, Object>();
			userInfo.put("AppDidOpenURLUserInfoKey", uri);

			// Observers read the Uri under AppDidOpenURLUserInfoKey, and the sender is this
			// activity.
			notificationCenter.postNotification("AppDidOpenURLNotification", this, userInfo);
		}
		else {
			logger.error("AstarURLHandlerInTaskActivity didn't receive URL");
		}
	}

	// Dependency injection
	
	public void setNotificationCenter(NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
}
