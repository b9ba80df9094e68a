/*
 * Watches activity launches in the process and, for launches that carry a data URI, records the
 * clickthrough, optionally reports the URL or a store package id to the server, and checks it
 * against a server-configured list of rules that can block the launch. Setup waits for the first
 * app config update and, if the feature is enabled, hooks the process Instrumentation with
 * ClickthroughActivityMonitor and tracks the resumed activity with ForegroundActivityTracker. When
 * a rule matches, at most once per configured interval, it uploads debug text and can capture
 * HTML, a JPEG screenshot and a web archive of WebViews in the foreground activity. Every feature
 * flag is read from AppConfig on each call, so config changes apply without reinstalling the hook.
 */
package com.ixdaria.cardgame.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.ads.AdTracker;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.api.ApiClient;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.ReachabilityChecker;
import com.ixdaria.cardgame.ui.view.EmailDispatcher;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.exception.ExceptionHandler;
import com.galroren.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdClickthroughInterceptor {

	/**
	 * Registered through Instrumentation.addMonitor, so onStartActivity sees each activity start.
	 * Returning a non-null ActivityResult makes the framework block the start and hand back that
	 * result; returning null lets the launch go ahead. Any error inside checkIntent is passed to
	 * the exception handler and falls through to null, so a failure never blocks a launch.
	 */
	private class ClickthroughActivityMonitor extends Instrumentation.ActivityMonitor {
		@Override
		public Instrumentation.ActivityResult onStartActivity(Intent intent) {
			try {
				if (checkIntent(intent)) {
					return new Instrumentation.ActivityResult(0, null);
				}
			} catch (Throwable t) {
				exceptionHandler.handleException(t);
			}
			return null;
		}
	}

	/**
	 * Keeps a weak reference to the most recently resumed activity, which logWebViewData uses to
	 * find the decor view to scan. It is registered only in setupInterceptor, so only activities
	 * resumed after setup are seen.
	 */
	private class ForegroundActivityTracker implements Application.ActivityLifecycleCallbacks {
		public ForegroundActivityTracker() {}

		@Override
		public void onActivityCreated(Activity a, Bundle b) {}

		@Override
		public void onActivityDestroyed(Activity a) {
			// Clears the reference only if the destroyed activity is the tracked one; a destroy
			// arriving after another activity resumed leaves the newer one in place.
			if (foregroundActivity != null && foregroundActivity.get() == a) {
				foregroundActivity = null;
			}
		}

		@Override
		public void onActivityPaused(Activity a) {}

		@Override
		public void onActivityResumed(Activity a) {
			// Weak reference so holding the foreground activity never keeps it alive after the
			// system releases it.
			foregroundActivity = new WeakReference<>(a);
		}

		@Override
		public void onActivitySaveInstanceState(Activity a, Bundle b) {}

		@Override
		public void onActivityStarted(Activity a) {}

		@Override
		public void onActivityStopped(Activity a) {}
	}

	private static final String AdClickthroughInterceptorAccountApiCheckEnabledKey = "AdClickthroughInterceptorAccountApiCheckEnabled";
	private static final String AdClickthroughInterceptorConfigKey = "AdClickthroughInterceptorConfig";

	private static final String AdClickthroughInterceptorEnabledKey = "AdClickthroughInterceptorEnabled";
	private static final String AdClickthroughInterceptorLogFrequencySecondsKey = "AdClickthroughInterceptorLogFrequencySeconds";
	private static final String AdClickthroughInterceptorReportExcludedHostsKey = "AdClickthroughInterceptorReportExcludedHosts";
	private static final String AdClickthroughInterceptorReportUrlEnabledKey = "AdClickthroughInterceptorReportUrlEnabled";
	private static final String AdClickthroughInterceptorUploadMaxSizeMegabytesKey = "AdClickthroughInterceptorUploadMaxSizeMegabytes";
	private static final String AdClickthroughInterceptorWebViewArchiveEnabledKey = "AdClickthroughInterceptorWebViewArchiveEnabled";
	private static final String AdClickthroughInterceptorWebViewRawHTMLEnabledKey = "AdClickthroughInterceptorWebViewRawHTMLEnabled";
	private static final String AdClickthroughInterceptorWebViewScreenshotEnabledKey = "AdClickthroughInterceptorWebViewScreenshotEnabled";
	/**
	 * 300 seconds: the minimum gap between two debug uploads in checkIntent.
	 */
	private static final int DefaultLogFrequencySeconds = 5 * 60;
	/**
	 * Hosts (and their subdomains) whose clickthroughs are never reported by
	 * shouldReportClickthroughUrl, unless config replaces this list.
	 */
	private static final List<String> DefaultReportExcludedHosts = Arrays.asList("cardgames.example", "cardgames-mobi.example", "cardgames-io.example");
	private static final int DefaultUploadMaxSizeMegabytes = 10;
	private static final Logger logger = LoggerFactory.getLogger("AdClickthroughInterceptor");

	/**
	 * Accepts two or more dot-separated segments, each starting with a letter and followed by
	 * letters, digits or underscores. For example "com.foo_1.bar" passes, while "foo" (one
	 * segment) and "com.1foo" (segment starts with a digit) fail.
	 */
	private static final Pattern PackageNamePattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$");

	private AdTracker adTracker;
	private Analytics analytics;
	private ApiClient apiClient;
	private AppConfig appConfig;
	private Context appContext;
	private Application application;
	private ExceptionHandler exceptionHandler;
	private WeakReference<Activity> foregroundActivity;
	private NotificationCenter notificationCenter;
	/**
	 * Time of the last debug upload; shared by every match so the rate limit is process-wide, not
	 * per rule.
	 */
	private Date previousLogDate;
	/**
	 * Incremented for each archive request so concurrent archives write to different cache files.
	 */
	private int archiveCounter;
	private ReachabilityChecker reachabilityChecker;

	public AdClickthroughInterceptor() {
		DependencyInjector.registerObject(this);
		DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
		DependencyInjector.requestInjection(this, "Application", "application");
		DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
		DependencyInjector.requestInjection(this, "Analytics", "analytics");
		DependencyInjector.requestInjection(this, ApiClient.class);
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		DependencyInjector.requestInjection(this, AdTracker.class);
		DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
		DependencyInjector.requestInjection(this, "ReachabilityChecker", "reachabilityChecker");

		// The interceptor stays off until config sets the enabled key to true.
		appConfig.registerDefaultValue(AdClickthroughInterceptorEnabledKey, false);
		appConfig.registerDefaultValue(AdClickthroughInterceptorLogFrequencySecondsKey, DefaultLogFrequencySeconds);
		appConfig.registerDefaultValue(AdClickthroughInterceptorConfigKey, new ArrayList<Map<String, Object>>());
		appConfig.registerDefaultValue(AdClickthroughInterceptorAccountApiCheckEnabledKey, false);
		appConfig.registerDefaultValue(AdClickthroughInterceptorReportUrlEnabledKey, false);
		appConfig.registerDefaultValue(AdClickthroughInterceptorReportExcludedHostsKey, DefaultReportExcludedHosts);
		appConfig.registerDefaultValue(AdClickthroughInterceptorWebViewScreenshotEnabledKey, false);
		appConfig.registerDefaultValue(AdClickthroughInterceptorWebViewRawHTMLEnabledKey, false);
		appConfig.registerDefaultValue(AdClickthroughInterceptorWebViewArchiveEnabledKey, false);
		appConfig.registerDefaultValue(AdClickthroughInterceptorUploadMaxSizeMegabytesKey, DefaultUploadMaxSizeMegabytes);

		// appConfig is used right after the injection requests, so they must have filled it by
		// this point or the constructor fails.
		notificationCenter.addObserver(this, "appConfigDidUpdateAfterLaunch", "AppConfigDidUpdateNotification");
	}

	public void appConfigDidUpdateAfterLaunch(Notification notification) {
		// Removes itself first, so only the first config update after launch can install the hook;
		// later updates never add a second monitor.
		notificationCenter.removeObserver(this, "AppConfigDidUpdateNotification");
		boolean enabled = appConfig.getBoolean(AdClickthroughInterceptorEnabledKey);
		if (enabled) {
			// Installation is posted to the main looper with zero delay rather than run inside the
			// notification callback; any failure, such as the reflective lookup failing, goes to
			// the exception handler and leaves the interceptor uninstalled.
			AndroidUtils.runOnMainLooperAfterDelay(() -> {
				try {
					setupInterceptor();
				} catch (Throwable t) {
					exceptionHandler.handleException(t);
				}
			}, 0);
		}
	}

	/**
	 * Returns true only when the launch should be blocked. Tracking, URL reporting and the
	 * advertiser app check all happen before rule matching, so they run for every launch with a
	 * data URI even if no rule matches.
	 */
	private boolean checkIntent(Intent intent) {
		boolean enabled = appConfig.getBoolean(AdClickthroughInterceptorEnabledKey);
		if (!enabled) {
			return false;
		} else if (intent == null || intent.getData() == null) {
			return false;
		}
		String url = intent.getData().toString();

		adTracker.trackClickthroughEvent("URL", url);

		boolean reportUrlEnabled = appConfig.getBoolean(AdClickthroughInterceptorReportUrlEnabledKey);
		if (reportUrlEnabled && shouldReportClickthroughUrl(intent)) {
			apiClient.reportClickthroughUrl(url);
		}

		String packageId = extractGooglePlayPackageId(intent);
		boolean accountApiCheckEnabled = appConfig.getBoolean(AdClickthroughInterceptorAccountApiCheckEnabledKey);
		if (packageId != null && accountApiCheckEnabled) {
			apiClient.checkAdvertiserApp(packageId);
		}
		// Decodes only when a '%' is present, so rule regexes run against the readable form of an
		// encoded URL, while the raw URL is what gets logged.
		String decodedUrl = (url.indexOf('%') < 0) ? url : Uri.decode(url);
		Object config = appConfig.getObject(AdClickthroughInterceptorConfigKey);
		// A missing or malformed rule list means nothing is blocked.
		if (!(config instanceof List)) {
			return false;
		}
		List<?> configList = (List<?>)config;
		// Rules are checked in order and the first match decides the result. Each rule matches
		// either by an exact "AppId" equal to the extracted package id or by a "Regex" found
		// anywhere in the decoded URL; the matched app id or regex text becomes the label sent
		// with the debug upload.
		for (Object item : configList) {
			if (!(item instanceof Map)) {
				continue;
			}
			Map<String, Object> configItem = (Map<String, Object>)item;
			Object appIdObj = configItem.get("AppId");
			String appId = (appIdObj instanceof String && packageId != null && appIdObj.equals(packageId)) ? (String)appIdObj : null;
			Object regexObj = configItem.get("Regex");
			if (appId == null && regexObj instanceof String) {
				String regexStr = (String)regexObj;
				try {
					Pattern p = Pattern.compile(regexStr);
					Matcher m = p.matcher(decodedUrl);
					if (m.find()) {
						appId = regexStr;
					}
				} catch (PatternSyntaxException e) {
					exceptionHandler.handleException(e);
				}
			}
			if (appId != null) {
				long logFrequencySeconds = appConfig.getInteger(AdClickthroughInterceptorLogFrequencySecondsKey);
				// Example with the default 300 seconds: after an upload at time 0, a match at 200
				// s gives a cutoff of -100 s, so no upload; a match at 400 s gives a cutoff of 100
				// s, time 0 is before it, so the upload runs.
				Date logFrequencyCutoff = new Date(System.currentTimeMillis() - logFrequencySeconds * 1000L);
				if (previousLogDate == null || previousLogDate.before(logFrequencyCutoff)) {
					previousLogDate = new Date();
					logDebugData(appId, url);
					boolean webViewArchiveEnabled = appConfig.getBoolean(AdClickthroughInterceptorWebViewArchiveEnabledKey);
					boolean webViewScreenshotEnabled = appConfig.getBoolean(AdClickthroughInterceptorWebViewScreenshotEnabledKey);
					boolean webViewRawHTMLEnabled = appConfig.getBoolean(AdClickthroughInterceptorWebViewRawHTMLEnabledKey);
					// WebView capture is requested only when at least one of the three capture
					// flags is on; each flag is checked again inside logWebViewDataForView.
					if (webViewArchiveEnabled || webViewScreenshotEnabled || webViewRawHTMLEnabled) {
						logWebViewData();
					}
				}
				// Blocking is decided outside the rate-limit branch, so a matching rule blocks on
				// every launch even when logging is skipped. Only a Boolean true blocks; a missing
				// or non-Boolean value lets the launch through.
				Object blockObj = configItem.get("Block");
				return blockObj instanceof Boolean && (Boolean)blockObj;
			}
		}
		return false;
	}

	/**
	 * Skips launches aimed at this app's own package, non-web schemes, URIs without a host and
	 * excluded hosts. An intent with neither component nor package yields a null name, which never
	 * equals this package, so it is still reported.
	 */
	private boolean shouldReportClickthroughUrl(Intent intent) {
		String packageName = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
		if (appContext.getPackageName().equals(packageName)) {
			return false;
		}
		Uri uri = intent.getData();
		String scheme = uri.getScheme();
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			return false;
		}
		String host = uri.getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase();
		Object hostExclusions = appConfig.getObject(AdClickthroughInterceptorReportExcludedHostsKey);
		if (hostExclusions instanceof List) {
			List<?> hostExclusionsList = (List<?>)hostExclusions;
			for (Object obj : hostExclusionsList) {
				if (!(obj instanceof String)) {
					continue;
				}
				String hostExclusion = ((String)obj).toLowerCase();
				// Matches the host itself or any subdomain: exclusion "b.example" matches
				// "b.example" and "x.b.example" but not "xb.example", because the suffix check
				// includes the leading dot.
				if (host.equals(hostExclusion) || host.endsWith("." + hostExclusion)) {
					return false;
				}
			}
		}
		return true;
	}

	private String extractGooglePlayPackageId(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null) {
			return null;
		}
		if ("market".equalsIgnoreCase(scheme)) {
			return validatePackageId(uri.getQueryParameter("id"));
		} else if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
			String host = uri.getHost();
			if (host == null) {
				return null;
			}
			host = host.toLowerCase();
			// Hosts are compared after lowercasing; only play.google.com subdomains are accepted
			// by suffix, the other hosts must match exactly.
			if (!host.equals("play.google.com") && !host.equals("market.android.com") && !host.endsWith(".play.google.com") && !host.equals("play.app.goo.gl") && !host.equals("app.goo.gl")) {
				return null;
			}
			String idParam = validatePackageId(uri.getQueryParameter("id"));
			if (idParam != null) {
				return idParam;
			}
			String apnParam = validatePackageId(uri.getQueryParameter("apn"));
			if (apnParam != null) {
				return apnParam;
			}
			String linkParam = uri.getQueryParameter("link");
			if (linkParam != null) {
				try {
					Uri linkUri = Uri.parse(linkParam);
					String linkIdParam = validatePackageId(linkUri.getQueryParameter("id"));
					if (linkIdParam != null) {
						return linkIdParam;
					}
				} catch (Throwable t) {
					exceptionHandler.handleException(t);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the input unchanged when it matches PackageNamePattern, otherwise null, so callers
	 * can chain fallbacks on a null result.
	 */
	private static String validatePackageId(String packageId) {
		if (packageId == null || packageId.isEmpty()) {
			return null;
		}
		if (!PackageNamePattern.matcher(packageId).matches()) {
			return null;
		}
		return packageId;
	}

	/**
	 * Builds the debug text from EmailDispatcher, adds the clickthrough URL and matched label, and
	 * uploads it pretty-printed with two-space indentation; the analytics event carries only the
	 * label. Any failure, such as debug text that is not valid JSON, is reported and the launch
	 * decision is unaffected.
	 */
	private void logDebugData(String regex, String url) {
		try {
			EmailDispatcher emailDispatcher = new EmailDispatcher(null, null, null);
			String debugData = emailDispatcher.generateDebugText();
			JsonObject debugDataObj = new JsonObject(debugData);
			debugDataObj.put("ClickThroughURL", url);
			debugDataObj.put("MatchedRegex", regex);
			apiClient.log("ASAdClickthroughInterceptor", debugDataObj.toString(2));
			Map<String, Object> analyticsProperties = new HashMap<>();
			analyticsProperties.put("Regex", regex);
			analytics.trackEvent("ASAdClickthroughInterceptor/Match", analyticsProperties);
		} catch (Throwable t) {
			exceptionHandler.handleException(t);
		}
	}

	// Hooks the process-wide Instrumentation so every activity start passes through ClickthroughActivityMonitor
	private void setupInterceptor() throws Exception {
		// ActivityThread is reached by reflection to get the process-wide Instrumentation instance
		// that starts activities.
		Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
		Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
		Field mInstrumentationField = activityThreadClass.getDeclaredField("mInstrumentation");
		mInstrumentationField.setAccessible(true);
		Instrumentation instrumentation = (Instrumentation)mInstrumentationField.get(activityThread);
		Instrumentation.ActivityMonitor clickthroughListener = new ClickthroughActivityMonitor();
		instrumentation.addMonitor(clickthroughListener);
		// Tracking starts only once the monitor is installed, so foregroundActivity is null until
		// an activity resumes after setup.
		application.registerActivityLifecycleCallbacks(new ForegroundActivityTracker());
		logger.info("AdClickthroughInterceptor installed");
	}

	/**
	 * Compares against the limit in bytes: the default 10 MB is 10,485,760 bytes. A
	 * 12,000,000-byte file is rejected and reported as SizeMegabytes 11, since the division
	 * truncates. The limit is held as a long so the multiplication is done in long arithmetic.
	 */
	private boolean shouldUploadDataOfLength(long length, String type) {
		long uploadMaxSizeMegabytes = appConfig.getInteger(AdClickthroughInterceptorUploadMaxSizeMegabytesKey);
		if (length > uploadMaxSizeMegabytes * 1024 * 1024) {
			Map<String, Object> analyticsProperties = new HashMap<>();
			analyticsProperties.put("SizeMegabytes", length / (1024 * 1024));
			analytics.trackEvent("AdClickthrough/FileTooLarge/" + type, analyticsProperties);
			return false;
		}
		return true;
	}

	private void logWebViewData() {
		// Posted to the main looper because the view hierarchy of the activity must be walked on
		// the main thread. Nothing is captured if the tracked activity is gone.
		AndroidUtils.runOnMainLooper(() -> {
			try {
				Activity activity = (foregroundActivity != null) ? foregroundActivity.get() : null;
				if (activity != null) {
					logWebViewDataForView(activity.getWindow().getDecorView());
				}
			} catch (Throwable t) {
				exceptionHandler.handleException(t);
			}
		});
	}

	/**
	 * Depth-first walk of the view tree. The WebView test comes before the ViewGroup test because
	 * WebView is itself a ViewGroup; this way a WebView is captured and its own children are not
	 * scanned.
	 */
	private void logWebViewDataForView(View v) {
		if (v instanceof WebView) {
			WebView webView = (WebView)v;
			boolean rawHTMLEnabled = appConfig.getBoolean(AdClickthroughInterceptorWebViewRawHTMLEnabledKey);
			if (rawHTMLEnabled) {
				// evaluateJavascript hands back a JSON-encoded result, so JSONTokener decodes it
				// to a plain string. A result that is not a string, or a null callback value, is
				// counted as a collection error.
				webView.evaluateJavascript("document.documentElement.outerHTML.toString()", (String htmlJSON) -> {
					try {
						Object htmlObj = (htmlJSON != null) ? new JSONTokener(htmlJSON).nextValue() : null;
						if (htmlObj instanceof String) {
							String html = (String)htmlObj;
							String webViewUrl = webView.getUrl();
							if (webViewUrl != null) {
								// Prefixes the page URL as an HTML comment so the uploaded markup
								// records where it came from.
								html = String.format("<!-- %s --> %s", webViewUrl, html);
							}
							if (shouldUploadDataOfLength(html.getBytes(StandardCharsets.UTF_8).length, "RawHTML")) {
								apiClient.log("ASAdClickthroughInterceptorRawHTML", html);
							}
						} else {
							analytics.trackEvent("AdClickthrough/CollectionError/RawHTML", new HashMap<String, Object>());
						}
					} catch (Throwable t) {
						exceptionHandler.handleException(t);
					}
				});
			}
			// Screenshot and archive uploads run only on Wi-Fi; raw HTML is not gated on the
			// connection type.
			boolean isWifiConnected = reachabilityChecker.isWifiConnected();
			if (isWifiConnected) {
				boolean screenshotEnabled = appConfig.getBoolean(AdClickthroughInterceptorWebViewScreenshotEnabledKey);
				if (screenshotEnabled) {
					try {
						// A view not yet laid out has zero size, and createBitmap cannot take a
						// zero dimension, so such views are skipped.
						if (webView.getWidth() > 0 && webView.getHeight() > 0) {
							Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(bitmap);
							webView.draw(canvas);
							ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
							// The bitmap is recycled right after compression because only the JPEG
							// bytes, at quality 70, are kept.
							bitmap.recycle();
							byte[] jpegData = outputStream.toByteArray();
							if (shouldUploadDataOfLength(jpegData.length, "Snapshot")) {
								apiClient.logRawData("ASAdClickthroughInterceptorSnapshot", jpegData, "jpg");
							}
						}
					} catch (Throwable t) {
						exceptionHandler.handleException(t);
					}
				}
				boolean archiveEnabled = appConfig.getBoolean(AdClickthroughInterceptorWebViewArchiveEnabledKey);
				if (archiveEnabled) {
					// Each capture gets its own cache file name, and the file is deleted after
					// it is read.
					webView.saveWebArchive(new File(appContext.getCacheDir(), "ASAdClickthroughInterceptorArchive" + (archiveCounter++) + ".mht").getAbsolutePath(), false, (String path) -> {
						try {
							if (path != null) {
								File archiveFile = new File(path);
								byte[] archiveData = Files.readAllBytes(archiveFile.toPath());
								archiveFile.delete();
								if (shouldUploadDataOfLength(archiveData.length, "Archive")) {
									apiClient.logRawData("ASAdClickthroughInterceptorArchive", archiveData, "mht");
								}
							} else {
								// saveWebArchive passes a null path when saving fails, which is
								// counted as a collection error instead of an upload.
								analytics.trackEvent("AdClickthrough/CollectionError/Archive", new HashMap<String, Object>());
							}
						} catch (Throwable t) {
							exceptionHandler.handleException(t);
						}
					});
				}
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)v;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				logWebViewDataForView(viewGroup.getChildAt(i));
			}
		}
	}

	/**
	 * These setters assign the collaborators used throughout the class; each one replaces the
	 * current reference without any checks.
	 */
	public void setAdTracker(AdTracker adTracker) {
		this.adTracker = adTracker;
	}

	public void setAnalytics(Analytics analytics) {
		this.analytics = analytics;
	}

	public void setApiClient(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	public void setAppContext(Context appContext) {
		this.appContext = appContext;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public void setExceptionHandler(ExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}

	public void setNotificationCenter(NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}

	public void setReachabilityChecker(ReachabilityChecker reachabilityChecker) {
		this.reachabilityChecker = reachabilityChecker;
	}
}
