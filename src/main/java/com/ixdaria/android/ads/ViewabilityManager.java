/*
 * Reacts to a loaded AppConfig by reading AdsV3.ViewabilityEnabled and calling disableViewability
 * when it is false. disableViewability only writes a debug log.
 */
package com.ixdaria.android.ads;

import android.util.Log;

import com.ixdaria.android.MapMergers;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.Map;

public class ViewabilityManager {

	private AppConfig appConfig;
	private NotificationCenter notificationCenter;

	private void configLoaded(Notification notification) {
		// The config is taken from the notification's object, not from the appConfig field.
		AppConfig appConfig = (AppConfig)notification.getObject();

		if (appConfig.hasKey("AdsV3")) {
			Map adConfig = appConfig.getMap("AdsV3", MapMergers.AllInclusiveMapMerger);

			// A missing ViewabilityEnabled key gives null, which does not match Boolean.FALSE, so
			// nothing is turned off.
			if ((Boolean)adConfig.get("ViewabilityEnabled") == Boolean.FALSE) {
				disableViewability();
			}
		}
	}

	private void disableViewability() {
		Log.d("ViewabilityManager", "Turning off Viwability");
	}

	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	public void setNotificationCenter(NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}
}
