/*
 * Receives Firebase Cloud Messaging messages and reads the JSON string in the dataJsonString data
 * entry. It parses that string into a map and hands the map to handleUserInfo on the main thread.
 * Through analytics it counts messages with and without that entry. handleUserInfo is empty here;
 * it is the protected hook for acting on the payload.
 */
package com.ixdaria.android.google;

import android.os.Handler;
import android.os.Looper;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galroren.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AstarMessagingService extends FirebaseMessagingService
{
	private final static Logger logger = LoggerFactory.getLogger("AstarMessagingService");

	protected Analytics analytics;

	public AstarMessagingService()
	{
		DependencyInjector.requestInjection(this, "Analytics", "analytics");
	}

	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		Map data = message.getData();

		if (data.get("dataJsonString") != null)
		{
			logger.debug("Received firebase cloud message: " + data.toString());

			String dataJsonString = (String) data.get("dataJsonString");

			final Map userInfo = (new JsonObject(dataJsonString)).toMap();

			// onMessageReceived runs off the main thread, so the parsed map is posted to the main
			// looper, while the analytics event is tracked on the calling thread.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable()
			{
				public void run()
				{
					handleUserInfo(userInfo);
				}
			});

			analytics.trackEvent("AstarMessagingService/MessageWithData", new HashMap<String, Object>());
		}
		else
		{
			analytics.trackEvent("AstarMessagingService/MessageWithoutData", new HashMap<String, Object>());
		}
	}

	public void setAnalytics(Analytics analytics)
	{
		this.analytics = analytics;
	}

	protected void handleUserInfo(Map<String, Object> userInfo)
	{

	}
}
