/*
 * Holds fullscreen ad settings fixed at construction: the allowed request types, a preload count
 * and the AdProvider string. Hard-coded defaults apply first, then the AdsV3 "Fullscreen" section
 * overrides each key it contains. The device check mirrors the banner configuration, using its own
 * disable-list key.
 */
package com.ixdaria.android.ads;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.MapMergers;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.config.DebugConfig;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FullscreenAdConfiguration {

	private static final String FullscreensDisabledDeviceListAppConfigKey = "FullscreensDisabledDeviceList";

	private String provider;

	private List allowedRequestTypes;
	private int preloadTricksCount;

	private Map debugProperties;

	private AppConfig appConfig;

	public FullscreenAdConfiguration() {
		// Defaults when AdsV3 or its Fullscreen section lacks a key. For example, {Fullscreen:
		// {PreloadTricksCount: 5}} keeps these two request types but sets the count to 5.
		allowedRequestTypes = Arrays.asList("EndOfTrick", "EndOfGame");
		preloadTricksCount = 12;

		debugProperties = new HashMap();

		DependencyInjector.requestInjection(this, "AppConfig", "appConfig");

		if (appConfig.hasKey("AdsV3")) {
			Map adConfig = appConfig.getMap("AdsV3", MapMergers.AllInclusiveMapMerger);
			Map fullscreenConfig = (Map)adConfig.get("Fullscreen");

			if (fullscreenConfig != null && fullscreenConfig.containsKey("AllowedRequestTypes")) {
				allowedRequestTypes = (List)fullscreenConfig.get("AllowedRequestTypes");
			}

			if (fullscreenConfig != null && fullscreenConfig.containsKey("PreloadTricksCount")) {
				// The configured value must be an Integer, because the cast unboxes it.
				preloadTricksCount = (Integer)fullscreenConfig.get("PreloadTricksCount");
			}
		}

		// The provider comes from the top-level AdProvider key, whether or not AdsV3 exists.
		provider = appConfig.getString("AdProvider");
	}

	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	public List getAllowedRequestTypes() {
		return allowedRequestTypes;
	}

	public String getProvider() {
		return provider;
	}

	public int getPreloadTricksCount() {
		return preloadTricksCount;
	}

	public Map getDebugProperties() {
		if (DebugConfig.isAvailable()) {
			return debugProperties;
		} else {
			return new HashMap();
		}
	}

	public boolean isFullscreenAdsEnabledForDevice() {
		Object fullscreenDisabledDeviceList = appConfig.getObject(FullscreensDisabledDeviceListAppConfigKey);

		// A missing or non-list setting leaves fullscreen ads enabled on every device.
		if (fullscreenDisabledDeviceList == null || !(fullscreenDisabledDeviceList instanceof List)) {
			return true;
		}

		return !((List)fullscreenDisabledDeviceList).contains(AndroidUtils.getDeviceType());
	}
}
