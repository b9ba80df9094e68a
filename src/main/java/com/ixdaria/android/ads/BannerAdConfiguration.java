/*
 * Reads ad settings from AppConfig once, at construction. It keeps the AdProvider string and
 * answers whether banners are allowed on this device by checking the device type against a
 * configured disable list.
 */
package com.ixdaria.android.ads;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.MapMergers;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.config.DebugConfig;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannerAdConfiguration {

	private static final String BannersDisabledDeviceListAppConfigKey = "BannersDisabledDeviceList";

	private String provider;
	private Map debugProperties;

	private AppConfig appConfig;

	public BannerAdConfiguration() {
		debugProperties = new HashMap();

		DependencyInjector.requestInjection(this, "AppConfig", "appConfig");

		if (appConfig.hasKey("AdsV3")) {
			Map adConfig = appConfig.getMap("AdsV3", MapMergers.AllInclusiveMapMerger);
			Map bannerConfig = (Map)adConfig.get("Banner");
		}

		provider = appConfig.getString("AdProvider");
	}

	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	/**
	 * In builds where DebugConfig is unavailable, each call returns a new empty map, so anything
	 * written into the result is not kept.
	 */
	public Map getDebugProperties() {
		if (DebugConfig.isAvailable()) {
			return debugProperties;
		} else {
			return new HashMap();
		}
	}

	public String getProvider() {
		return provider;
	}

	public boolean isBannerAdsEnabledForDevice() {
		Object bannerDisabledDeviceList = appConfig.getObject(BannersDisabledDeviceListAppConfigKey);

		// A missing or non-list setting means banners are enabled everywhere.
		if (bannerDisabledDeviceList == null || !(bannerDisabledDeviceList instanceof List)) {
			return true;
		}

		// The device type is matched with List.contains, so entries must equal
		// AndroidUtils.getDeviceType() exactly.
		return !((List)bannerDisabledDeviceList).contains(AndroidUtils.getDeviceType());
	}
}
