/*
 * Records ad and app-lifecycle events as a numbered, timed debug log. Ad callbacks and
 * notifications are turned into a parameter map, and trackEvent builds one text line plus a
 * filtered JSON payload from it. Both go to DebugDataHelper under "AdTracker" with a length limit
 * taken from config, and the JSON is also sent to Crashlytics when that is active. Ad callbacks go
 * through runSafely, which posts the work to the main looper and sends any Throwable to the
 * exception handler; the foreground and background handlers call trackEvent directly. Every
 * recording path first checks the Active flag, and calls share the event counter, the previous
 * event time and the last loaded ad type.
 */
package com.ixdaria.android.ads;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.DebugDataHelper;
import com.ixdaria.android.MapMergers;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.OneTimeActionHelper;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galroren.exception.ExceptionHandler;
import com.galroren.json.JsonObject;
import com.galroren.util.DateUtil;
import com.galroren.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdTracker implements AdNetworkTracker {

	private static final Logger logger = LoggerFactory.getLogger("AdTracker");

	private DebugDataHelper debugDataHelper;

	private AppConfig appConfig;

	/**
	 * Wall-clock milliseconds of the previous tracked event; it stays 0 until the first event,
	 * which makes trackEvent print +00.00s for that one.
	 */
	private long lastEventTime;

	/**
	 * Running number of tracked events since construction; it is incremented before formatting, so
	 * the first event is shown as #001.
	 */
	private int eventCount;

	private int payloadCount;

	private NotificationCenter notificationCenter;

	private ExceptionHandler exceptionHandler;

	private static final String AdHistoryLisyKeyFormat = "%s";

	public AdTracker() {
		// The constructor dereferences appConfig, debugDataHelper and notificationCenter right
		// after these requests, so the injector must have filled them by then.
		DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
		DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		DependencyInjector.requestInjection(this, DebugDataHelper.class);


		// Default tracker config
		Map defaults = new HashMap<String, Object>() {{
			put("Active", true);
			put("EventsMaxLength", 60);
		}};

		appConfig.registerDefaultValue("AdTrackerConfig", defaults);

		eventCount = 0;
		payloadCount = 0;

		// Clear stored debug data once
		OneTimeActionHelper oneTimeActionHelper = (OneTimeActionHelper) DependencyInjector.getObjectWithGlobalId("OneTimeActionHelper");
		String clearDataAction = String.format("AdTracker.ClearData.%s", "2022-03-08");
		// The first construction that finds this action key not yet done wipes stored debug data,
		// and performAction marks the key done so that later constructions keep the data.
		if (!oneTimeActionHelper.isActionDone(clearDataAction)) {
			debugDataHelper.removeAllDebugData();
			oneTimeActionHelper.performAction(clearDataAction);
		}

		// The second argument of each call is the name of the handler method on this object, so
		// renaming a handler means changing its string here too.
		notificationCenter.addObserver(this, "adDidLoad", "AdDidLoad");
		notificationCenter.addObserver(this, "adDidDisplay", "AdDidDisplay");
		notificationCenter.addObserver(this, "adDidActivate", "AdDidActivate");
		notificationCenter.addObserver(this, "adDidDeactivate", "AdDidDeactivate");
		notificationCenter.addObserver(this, "adDidFail", "AdDidFail");
		notificationCenter.addObserver(this, "gameplayDidStart", "GameplayDidStart");
		notificationCenter.addObserver(this, "gameplayDidPause", "GameplayDidPause");
		notificationCenter.addObserver(this, "applicationWillEnterForeground", "AppWillEnterForegroundNotification");
		notificationCenter.addObserver(this, "applicationDidEnterBackground", "AppDidEnterBackgroundNotification");
	}

	@Override
	public void adDidLoad(Notification notification) {
		// Deferred to the main looper like the other ad callbacks, so the events are recorded in
		// posting order and a failure inside the handler goes to exceptionHandler instead of back
		// to the notification sender.
		runSafely(new Runnable() {
			@Override
			public void run() {
				adDidLoadInternal(notification);
			}
		});
	}

	@Override
	public void adDidDisplay(Notification notification) {
		runSafely(new Runnable() {
			@Override
			public void run() {
				adDidDisplayInternal(notification);
			}
		});
	}

	@Override
	public void adDidActivate(Notification notification) {
		runSafely(new Runnable() {
			@Override
			public void run() {
				adDidActivateInternal(notification);
			}
		});
	}

	@Override
	public void adDidDeactivate(Notification notification) {
		runSafely(new Runnable() {
			@Override
			public void run() {
				adDidDeactivateInternal(notification);
			}
		});
	}

	@Override
	public void adDidFail(Notification notification) {
		runSafely(new Runnable() {
			@Override
			public void run() {
				adDidFailInternal(notification);
			}
		});
	}

	/**
	 * Subscribed in the constructor, but records nothing.
	 */
	@Override
	public void gameplayDidStart(Notification notification) { }

	@Override
	public void gameplayDidPause(Notification notification) { }

	public void applicationWillEnterForeground(Notification notification) {
		if (!isActive()) {
			return;
		}

		// Runs on the caller's thread without runSafely, so an exception from trackEvent reaches
		// whoever posted the notification.
		trackEvent(new HashMap() {{
			put("event", "AppWillEnterForeground");
		}});
	}

	public void applicationDidEnterBackground(Notification notification) {
		if (!isActive()) {
			return;
		}

		trackEvent(new HashMap() {{
			put("event", "AppDidEnterBackground");
		}});
	}

	@Override
	public void adDidLoadForNetwork(String network, String provider, String adType, Map<String, Object> networkData) {
		runSafely(new Runnable() {
			@Override
			public void run() {
				adDidLoadForNetworkInternal(network, provider, adType, networkData, false);
			}
		});
	}

	/**
	 * For a load seen from outside a provider (Amazon keywords): no provider ("Unknown") and the
	 * ad type of the latest AdDidLoad.
	 */
	public void adDidLoadForNetwork(String network, Map<String, String> networkData) {
		// Copies the string map into a Map<String, Object> for the four-argument overload; the
		// null provider and ad type passed here become "Unknown" and lastAdType inside
		// adDidLoadForNetworkInternal.
		adDidLoadForNetwork(network, null, null, new HashMap<String, Object>(networkData));
	}

	@Override
	public void adDidLoadForMediator(String network, String provider, String adType, Map<String, Object> networkData) {
		runSafely(new Runnable() {
			@Override
			public void run() {
				// The true flag only changes the recorded event name, to "AdDidLoadForMediator"
				// instead of "AdDidLoadForNetwork".
				adDidLoadForNetworkInternal(network, provider, adType, networkData, true);
			}
		});
	}

	@Override
	public void adDidDisplay(String provider, String network, String adType, Map<String, Object> networkData) {
		runSafely(new Runnable() {
			@Override
			public void run() {
				adDidDisplayInternal(provider, network, adType, networkData);
			}
		});
	}

	/**
	 * An ad click-through that opened a URL; type says what kind of link it was (e.g. "URL").
	 */
	public void trackClickthroughEvent(String type, String url) {
		runSafely(new Runnable() {
			@Override
			public void run() {
				if (!isActive()) {
					return;
				}

				trackEvent(new HashMap<String, Object>() {{
					put("event", "Clickthrough");
					// additionalInfo is on the JSON allowlist but is not one of the text-line
					// keys, so the URL shows up only in the EventsJson entry.
					put("additionalInfo", String.format("%s %s", type, url));
				}});
			}
		});
	}

	private static final String AdEventTypeLoaded = "Loaded";

	private static final String AdEventTypeDisplayed = "Displayed";

	private static final String AdEventTypeActivated = "Activated";

	private static final String AdEventTypeDeactivated = "Deactivated";

	private static final String AdEventTypeFailed = "Failed";

	private boolean isActive() {
		// The stored value is stringified and parsed, so a Boolean true and the string "true" (in
		// any case) both enable tracking, while any other value disables it.
		return Boolean.parseBoolean(getConfig().get("Active").toString());
	}

	/**
	 * Ad size of the most recent AdDidLoad notification, used when a network load arrives without
	 * an ad type; it is null until the first such notification.
	 */
	private String lastAdType;

	private void adDidLoadInternal(Notification notification) {
		if (!isActive()) { return; }

		// For example, AdType "MedRect" stores "300x250" here, and a later
		// adDidLoadForNetwork(network, data) is then recorded with adType=300x250 and
		// provider=Unknown.
		String finalAdType = lastAdType = adSizeFromType((String) notification.getUserInfoKey("AdType"));
		String provider = (String) notification.getUserInfoKey("Provider");
		String additionalInfo = (String) notification.getUserInfoKey("AdditionalInfo");
		trackEvent(new HashMap<String, Object>(){{
			put("event", "AdLoaded");
			put("adType", finalAdType);
			put("provider", provider);

			// additionalInfo is added only when the notification carries one, so the key is absent
			// from both outputs otherwise.
			if (additionalInfo != null) {
				put("additionalInfo", additionalInfo);
			}
		}});
	}

	private void adDidDisplayInternal(Notification notification) {
		if (!isActive()) { return; }

		String adType = adSizeFromType((String)notification.getUserInfoKey("AdType"));
		String provider = (String)notification.getUserInfoKey("Provider");

		trackEvent(new HashMap<String, Object>(){{
			put("event", "Displayed");
			put("adType", adType);
			put("provider", provider);
		}});
	}

	private void adDidActivateInternal(Notification notification) {
		if (!isActive()) {
			return;
		}

		String adType = adSizeFromType((String)notification.getUserInfoKey("AdType"));
		String provider = (String)notification.getUserInfoKey("Provider");

		trackEvent(new HashMap<String, Object>(){{
			put("event", "Activated");
			put("adType", adType);
			put("provider", provider);
		}});
	}

	private void adDidDeactivateInternal(Notification notification) {
		if (!isActive()) {
			return;
		}

		String adType = adSizeFromType((String)notification.getUserInfoKey("AdType"));
		String provider = (String)notification.getUserInfoKey("Provider");

		trackEvent(new HashMap<String, Object>(){{
			put("event", "Deactivated");
			put("adType", adType);
			put("provider", provider);
		}});
	}

	private void adDidFailInternal(Notification notification) {
		if (!isActive()) {
			return;
		}

		String adType = adSizeFromType((String)notification.getUserInfoKey("AdType"));
		String provider = (String)notification.getUserInfoKey("Provider");
		String additionalInfo = (String)notification.getUserInfoKey("AdditionalInfo");

		trackEvent(new HashMap<String, Object>(){{
			put("event", "Failed");
			put("adType", adType);
			put("provider", provider);

			if (additionalInfo != null) {
				put("additionalInfo", additionalInfo);
			}
		}});
	}

	private Map getConfig() {
		// The config is looked up on every event rather than cached, so a changed Active flag or
		// limit applies from the next event on.
		return appConfig.getMap("AdTrackerConfig", MapMergers.AllInclusiveMapMerger);
	}

	private void adDidLoadForNetworkInternal(String network, String provider, String adType, Map<String, Object> networkData, boolean isMediated) {
		if (!isActive()) {
			return;
		}

		if (adType == null) {
			adType = lastAdType;
		}

		if (provider == null) {
			provider = "Unknown";
		}

		Map<String, Object> params = new HashMap<>();

		// adType can still be null here if no AdDidLoad has been seen yet; in that case the key is
		// left out of the event instead of being stored as null.
		if (adType != null) {
			params.put("adType", adType);
		}

		params.put("provider", provider);

		if (isMediated) {
			params.put("event", "AdDidLoadForMediator");
		} else {
			params.put("event", "AdDidLoadForNetwork");
		}

		params.put("network", network);

		if (networkData != null) {
			params.put("networkInfo", networkData);
		}

		trackEvent(params);
	}

	private void adDidDisplayInternal(String provider, String network, String adType, Map<String, Object> networkData) {
		if (!isActive()) {
			return;
		}

		// Unlike the load path, display events have no lastAdType fallback, so a null adType just
		// omits the key.
		if (provider == null) {
			provider = "Unknown";
		}

		Map<String, Object> params = new HashMap<>();

		if (adType != null) {
			params.put("adType", adType);
		}

		params.put("provider", provider);
		params.put("event", "AdDisplayed");
		params.put("network", network);

		if (networkData != null) {
			params.put("networkInfo", networkData);
		}

		trackEvent(params);
	}

	/**
	 * Every result is seven characters long (the two banner sizes carry a trailing space), which
	 * keeps the adType column of the text log aligned.
	 */
	private String adSizeFromType(String apiAdType) {
		if (apiAdType.equals("Leaderboard")) {
			return AdManagementUtil.screenCanAccommodate728x90() ? "728x90 " : "320x50 ";
		} else if (apiAdType.equals("MedRect")) {
			return "300x250";
		} else if (apiAdType.equals("Interstitial")) {
			return "Fullscr";
		}

		return "???x???";
	}

	/**
	 * Maps a creative width to the same seven-character labels: 320, 728 and 300 map to banner
	 * sizes. A width of 0 maps to "Fullscr" only for the exact lowercase type "interstitial", and
	 * to "???x???" otherwise. Any other width, such as 480, maps to "Fullscr".
	 */
	private String adSizeFromWidthOrAdType(int width, String adType) {
		if (width == 320) {
			return "320x50 ";
		}

		if (width == 728) {
			return "728x90 ";
		}

		if (width == 300) {
			return "300x250";
		}

		if (width == 0) {
			if ("interstitial".equals(adType)) {
				return "Fullscr";
			}

			return "???x???";
		}

		return "Fullscr";
	}

	private boolean isUrl(String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	private void trackEvent(Map<String, Object> eventData) {
		String secondsSinceLastEvent;

		if (lastEventTime > 0L) {
			// For example, 1500 ms after the previous event this gives "01.50": zero-padded to
			// width 5 with two decimals.
			secondsSinceLastEvent = String.format("%05.2f", (float) (System.currentTimeMillis() - lastEventTime) / 1000.0f);
		} else {
			secondsSinceLastEvent = "00.00";
		}

		// The timestamp and counter are updated before the outputs are written, so the next event
		// measures its gap from this one.
		lastEventTime = System.currentTimeMillis();
		eventCount++;

		// For example, the seventh event reads "#007 (+01.50s): " followed by the padded event
		// name and then the key=value pairs chosen below.
		String text = String.format("#%03d (+%ss): %s ", eventCount, secondsSinceLastEvent, StringUtil.padEnd((String)eventData.get("event"), ' ', 12));

		// Only these keys, in this fixed order, go into the text line; networkInfo and
		// additionalInfo never appear there.
		for (String k : new String[]{"adType", "provider", "reqId", "headersId", "time", "network"}) {
			if (eventData.containsKey(k)) {
				text += String.format("%s=%s ", k, eventData.get(k));
			}
		}

		// Only keys on this list reach the JSON payload, so provider and time appear only in the
		// text line.
		List<String> allowedPayloadKeys = new ArrayList<String>() {{
			add("adType");
			add("event");
			add("headersId");
			add("reqId");
			add("networkInfo");
			add("networkType");
			add("network");
			add("adGroupId");
			add("additionalInfo");
		}};

		JsonObject payload = new JsonObject();

		for (String key : eventData.keySet()) {
			if (allowedPayloadKeys.contains(key)) {
				payload.put(key, eventData.get(key));
			}
		}

		// These are added after filtering, so date and counter are in every payload even though
		// they are not on the allowlist.
		payload.put("date", DateUtil.format("yyyy-MM-dd HH:mm:ss", new Date()));
		payload.put("counter", String.format("#%03d", eventCount));

		// The configured value must be an Integer for this cast to succeed.
		int eventsMaxLength = (int) getConfig().get("EventsMaxLength");

		debugDataHelper.append("AdTracker", "Events", text, eventsMaxLength);
		debugDataHelper.append("AdTracker", "EventsJson", payload, eventsMaxLength);

		if (AndroidUtils.isCrashlyticsActive()) {
			// The whole JSON payload becomes one Crashlytics log line, which is attached to later
			// crash reports.
			String payloadString = "Ad Event JSON Data: " + payload.toString();
			FirebaseCrashlytics.getInstance().log(payloadString);
		}
	}

	private void runSafely(final Runnable runnable) {
		// The zero delay still posts the work to the main looper instead of running it inline, so
		// the caller returns before the event is recorded.
		AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable t) {
					exceptionHandler.handleException(t);
				}
			}
		}, 0.0f);
	}

	public void setNotificationCenter(NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}

	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	public void setDebugDataHelper(DebugDataHelper debugDataHelper) {
		this.debugDataHelper = debugDataHelper;
	}

	public void setExceptionHandler(ExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}
}
