/*
 * Callback contract for ad lifecycle events. Three methods take the network, format, id and info
 * map directly; the rest receive ad events, plus gameplay start and pause, as notifications.
 */
package com.ixdaria.android.ads;

import com.ixdaria.notification.Notification;

import java.util.Map;

public interface AdNetworkTracker {
	void adDidLoadForNetwork(final String network, final String format, String id, Map<String, Object> info);
	void adDidLoadForMediator(final String network, final String format, String id, Map<String, Object> info);
	void adDidDisplay(final String network, final String format, String id, Map<String, Object> info);
	void adDidLoad(Notification notification);
	void adDidFail(Notification notification);
	void adDidDisplay(Notification notification);
	void adDidActivate(Notification notification);
	void adDidDeactivate(Notification notification);
	void gameplayDidStart(Notification notification);
	void gameplayDidPause(Notification notification);
}
