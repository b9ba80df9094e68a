package com.ixdaria.android.util;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.util.UrlUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Static utility methods for building support URLs.
 */
public final class SupportUtils
{
	/**
	 * Get the base URL for the support API.
	 *
	 * @return The base URL.
	 */
	public static String getSupportApiBaseUrl()
	{
		// AppConfig is looked up on every call, so a changed host or port is used on the next
		// call.
		AppConfig appConfig = (AppConfig) DependencyInjector.getObjectWithGlobalId("AppConfig");

		String supportApiHost = appConfig.getString("SupportApiHost");
		Integer supportApiPort = appConfig.getInteger("SupportApiPort");

		return(UrlUtil.buildBaseUrl(supportApiHost, supportApiPort));
	}

	/**
	 * Get the URL used to have the support API return the current enduser's geo location.
	 *
	 * @return The geolocation API URL.
	 */
	public static String getGeoLocationUrl()
	{
		// HashMap has no fixed iteration order, so the order of query parameters is not fixed.
		Map<String, String> params = new HashMap<String, String>();

		params.put("appPlatform", "android");
		params.put("appGroupName", AndroidUtils.getAppGroupName());
		params.put("appUniqueId", AndroidUtils.getAppUniqueId());
		params.put("appVersion", AndroidUtils.getAppVersion().toString());
		params.put("deviceUniqueId", AndroidUtils.getDeviceUuid());

		String queryString = UrlUtil.buildParameterString(params);

		// Result has the form "<base url>/getGeoLocation?<query>", with the base taken from
		// SupportApiHost and SupportApiPort.
		return(String.format("%s/getGeoLocation?%s", SupportUtils.getSupportApiBaseUrl(), queryString));
	}
}
