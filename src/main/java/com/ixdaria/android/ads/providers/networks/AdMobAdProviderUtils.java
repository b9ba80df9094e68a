/*
 * Converts an AdMob response into a plain map of strings, lists and nested maps that is passed to
 * ad tracking. The constructor obtains the shared AppConfig through injection, registers a false
 * default for the flag that controls per-adapter detail, and registers itself with the injector.
 * getNetworkInfoMap reads that flag on each call, so the extra adapter list appears only when
 * configuration turns it on.
 */
package com.ixdaria.android.ads.providers.networks;

import android.os.Bundle;

import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.ResponseInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdMobAdProviderUtils {
	
	private static final String IncludeAdMobAdapterResponsesInNetworkInfoKey = "IncludeAdMobAdapterResponsesInNetworkInfo"; // bool, default false
	
	private AppConfig appConfig;
	
	public AdMobAdProviderUtils() {
		// appConfig must already be filled in by this request when the next line runs, because
		// registerDefaultValue is called on it.
		DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
		
		appConfig.registerDefaultValue(IncludeAdMobAdapterResponsesInNetworkInfoKey, false);
		
		DependencyInjector.registerObject(this);
	}
	
	/**
	 * Returns an empty map for a null response, and adds each key only when its value is non-null.
	 * For example, a response with an id and an adapter class name, with the flag off, gives a map
	 * holding just admobResponseIdentifier and adNetworkClassName.
	 */
	public Map<String, Object> getNetworkInfoMap(ResponseInfo responseInfo) {
		Map<String, Object> networkInfoMap = new HashMap<>();
		if (responseInfo != null) {
			if (responseInfo.getResponseId() != null) {
				networkInfoMap.put("admobResponseIdentifier", responseInfo.getResponseId());
			}
			if (responseInfo.getMediationAdapterClassName() != null) {
				networkInfoMap.put("adNetworkClassName", responseInfo.getMediationAdapterClassName());
			}
			if (appConfig.getBoolean(IncludeAdMobAdapterResponsesInNetworkInfoKey)) {
				List<AdapterResponseInfo> adapterResponseInfoList = responseInfo.getAdapterResponses();
				if (adapterResponseInfoList != null) {
					List<Object> adapterResponses = new ArrayList<>();
					for (AdapterResponseInfo adapterResponseInfo : adapterResponseInfoList) {
						Map<String, Object> adapterResponse = new HashMap<>();
						if (adapterResponseInfo.getAdapterClassName() != null) {
							adapterResponse.put("className", adapterResponseInfo.getAdapterClassName());
						}
						if (adapterResponseInfo.getAdError() != null) {
							adapterResponse.put("error", adapterResponseInfo.getAdError().toString());
						}
						if (adapterResponseInfo.getCredentials() != null) {
							Bundle credentialsBundle = adapterResponseInfo.getCredentials();
							Map<String, Object> credentials = new HashMap<>();
							for (String key : credentialsBundle.keySet()) {
								Object value = credentialsBundle.get(key);
								// Every credential value is stored as a string, and a null value
								// is written as the text null.
								credentials.put(key, value != null ? value.toString() : "null");
							}
							adapterResponse.put("credentials", credentials);
						}
						adapterResponses.add(adapterResponse);
					}
					networkInfoMap.put("adapterResponses", adapterResponses);
				}
			}
		}
		return networkInfoMap;
	}
	
	// used by DependencyInjector.
	@SuppressWarnings("unused")
	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}
	
}
