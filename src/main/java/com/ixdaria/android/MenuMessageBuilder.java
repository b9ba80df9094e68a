/*
 * Fetches an HTML template and a JSON config, picks the config entry matching this device and app
 * version, fills the template with its MessageHtml and device details, and reports through
 * MenuMessageHtmlDownloadListener whether to show the result. The two downloads are chained: the
 * config request starts only inside the template's success callback. A message can be suppressed
 * with ignoreCurrentMessage, which saves the last downloaded MessageHtml in the key-value store;
 * shouldIgnoreMessage compares against that value, and any message that is shown clears it.
 * Dependencies arrive through injection requested in the constructor.
 */
package com.ixdaria.android;

import android.os.Build;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.android.util.ReachabilityChecker;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.exception.ExceptionHandler;
import com.galroren.json.JsonArray;
import com.galroren.json.JsonObject;

public class MenuMessageBuilder {
	
	private static String IGNORE_MESSAGE = "IgnoreMessage";

	private MenuMessageHtmlDownloadListener downloadListener;
	
	private Analytics analytics;
	private AppKeyValueStore appKeyValueStore;
	private NetworkUtils networkUtils;
	private ReachabilityChecker reachabilityChecker;
	private ExceptionHandler exceptionHandler;
	
	private String messageHtml;
	
	public MenuMessageBuilder(MenuMessageHtmlDownloadListener downloadListener) {
		this.downloadListener = downloadListener;
		
		DependencyInjector.requestInjection(this, "Analytics", "analytics");
		DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
		DependencyInjector.requestInjection(this, "NetworkUtils", "networkUtils");
		DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
		DependencyInjector.requestInjection(this, "ReachabilityChecker", "reachabilityChecker");
	}
	
	public void downloadMenuMessageHtml() {
        // When the internet is unreachable the listener is never called, so callers get no result
        // at all in that case.
        if (!reachabilityChecker.isInternetReachable()) {
            return;
        }

        // Need to download the template, then the message, and build our HTML from those
		final String templateUrl = "https://static-v2.example/apps/shared/menu-screen-message-template-android.html";
		
		networkUtils.downloadUtf8StringFromUrl(templateUrl, new NetworkUtils.Utf8CompletionHandler() {
            public void onSuccess(final String template) {
                networkUtils.downloadJsonObjectFromUrl(AndroidUtils.getClientMenuMessageConfigUrl(), new NetworkUtils.JsonObjectCompletionHandler() {
                    public void onSuccess(JsonObject jo) {
                        // Defaults may be missing; addDefaultsToConfig accepts a null here.
                        JsonObject defaultConfig = jo.optJsonObject("Defaults");
                        JsonObject matchedConfig = findMatchingConfig(jo);

                        addDefaultsToConfig(defaultConfig, matchedConfig);

                        // Checked after defaults are merged, so a MessageHtml given only under
                        // "Defaults" is enough.
                        if (!configHasRequiredFields(matchedConfig, new String[] { "MessageHtml" })) {
                            downloadListener.onHtmlDownloaded(false, null);

                            return;
                        }

                        // Saved before the ignore check so that a later ignoreCurrentMessage
                        // refers to this message.
                        messageHtml = matchedConfig.getString("MessageHtml");

                        String html = fillInTemplate(template, matchedConfig);

                        // Both an ignored message and an empty one lead to a false result with no
                        // HTML.
                        if (shouldIgnoreMessage(messageHtml)) {
                            downloadListener.onHtmlDownloaded(false, null);
                        }
                        else {
                            // Erase any existing message to be ignored value
                            clearIgnoredMessage();

                            downloadListener.onHtmlDownloaded(true, html);
                        }
                    }

                    public void onFailure(String url, Throwable t) {
                        exceptionHandler.handleException(t);
                        analytics.trackError("Error.DownloadingMenuScreenMessageTemplate");

                        downloadListener.onHtmlDownloaded(false, null);
                    }
                });
            }

            public void onFailure(String url, Throwable t) {
                exceptionHandler.handleException(t);
                analytics.trackError("Error.DownloadingMenuScreenMessageData");

                downloadListener.onHtmlDownloaded(false, null);
            }
        });
	}
	
	public void ignoreCurrentMessage() {
		// Stores the raw MessageHtml, not the filled template, because that is what
		// shouldIgnoreMessage is given.
		appKeyValueStore.setString(IGNORE_MESSAGE, messageHtml);
	}
	
	public void clearIgnoredMessage() {
		appKeyValueStore.setString(IGNORE_MESSAGE, "");
	}
	
	public boolean shouldIgnoreMessage(String message) {
		String ignoredMessage = appKeyValueStore.getString(IGNORE_MESSAGE);
		
		if (ignoredMessage == null) {
			ignoredMessage = "";
		}
		
		// A missing stored value counts as "", so an empty message is always ignored. For example,
		// after ignoring "Sale" a later "Sale" returns true and "New" returns false.
		return message.equals(ignoredMessage) || (message.length() == 0);
	}
	
	private boolean configHasRequiredFields(JsonObject config, String[] requiredFields) {
		for (String requiredApplicableTo : requiredFields) {
			if (config.opt(requiredApplicableTo) == null) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the first entry in "Configurations" where every recognized key (Versions,
	 * DeviceTypes, OSVersions, Models, OSNames) lists this device's value; other keys are not
	 * tested, so an entry with none of them matches every device. For example,
	 * {"Versions":["2.1"], "Models":["X"]} matches only when the app version string is "2.1" and
	 * Build.MODEL is "X". With no match, an empty object is returned so the defaults alone fill
	 * it.
	 */
	private JsonObject findMatchingConfig(JsonObject deserializedObject) {
		JsonArray configs = deserializedObject.getJsonArray("Configurations");
		
		JsonObject matchingConfig = null;
		
		for (int i = 0; i < configs.size(); i++) {
			JsonObject config = configs.getJsonObject(i);
			int matchedPropertyCount = 0;
			int testedPropertyCount = 0;
			
			for (String key : config.sortedKeySet()) {
				String test = null;
				
				if ("Versions".equals(key)) {
					test = AndroidUtils.getAppVersion().toString();
				}
				else if ("DeviceTypes".equals(key)) {
					test = Build.DEVICE;
				}
				else if ("OSVersions".equals(key)) {
					test = Build.VERSION.RELEASE;
				}
				else if ("Models".equals(key)) {
					test = Build.MODEL;
				}
				else if ("OSNames".equals(key)) {
					test = Build.BRAND;
				}
				
				if (test != null) {
					testedPropertyCount += 1;
					
					JsonArray possibleValues = config.getJsonArray(key);
					
					for (int j = 0; j < possibleValues.size(); j++) {
						// Values are compared as exact, case-sensitive strings; one hit in the
						// array counts the key as matched.
						if (possibleValues.getString(j).equals(test)) {
							matchedPropertyCount += 1;
							
							break;
						}
					}
				}
			}
			
			if (matchedPropertyCount == testedPropertyCount) {
				matchingConfig = config;
				
				break;
			}
		}
		
		if (matchingConfig == null) {
			matchingConfig = new JsonObject();
		}
		
		return matchingConfig;
	}
	
	// Fills in all default values for fields not present in the specific config
	// returned from the server.
	private void addDefaultsToConfig(JsonObject defaultConfig, JsonObject mainConfig) {
		if (defaultConfig != null) {
			for (String key : defaultConfig.keySet()) {
				// Only keys the matched entry lacks are filled, so its own values win over the
				// defaults.
				if (mainConfig.opt(key) == null) {
					mainConfig.put(key, defaultConfig.get(key));
				}
			}
		}
	}
	
	private String fillInTemplate(String template, JsonObject config) {
		// String.replace swaps every occurrence, and MESSAGE_HTML goes in first, so placeholder
		// words inside the message itself, such as OS_NAME, are also replaced by the later steps.
		template = template.replace("MESSAGE_HTML", config.getString("MessageHtml"));
		template = template.replace("APP_VERSION", AndroidUtils.getAppVersion().toString());
		template = template.replace("OS_VERSION", Build.VERSION.RELEASE);
		template = template.replace("OS_NAME", Build.BRAND);
		template = template.replace("DEVICE_TYPE", Build.DEVICE);
		template = template.replace("MODEL_TYPE", Build.MODEL);
		
		return template;
	}

	// Dependency injection
	
	public void setAnalytics(Analytics analytics) {
		this.analytics = analytics;
	}
	
	public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
		this.appKeyValueStore = appKeyValueStore;
	}
	
	public void setNetworkUtils(NetworkUtils networkUtils) {
		this.networkUtils = networkUtils;
	}
	
	public void setReachabilityChecker(ReachabilityChecker reachabilityChecker) {
		this.reachabilityChecker = reachabilityChecker;
	}
	
	public void setExceptionHandler(ExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}
	
	/**
	 * Receives false with null HTML on every failure or suppression, and true with the filled
	 * template when the message should be shown.
	 */
	public static interface MenuMessageHtmlDownloadListener {
		public void onHtmlDownloaded(boolean shouldShowMessage, String html);
	}
}
