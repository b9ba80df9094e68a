/*
 * Builds the account API base URL from the host and port read from the injected AppConfig, and
 * returns the current wall-clock time for requests.
 */
package com.ixdaria.accountclient.util;

import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;

public class AccountUtils {
	AppConfig appConfig;
	
	public AccountUtils() {
		DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
		DependencyInjector.registerObject(this, "AccountUtils");
	}
	
	public String getAccountApiBaseUrl() {
		String accountApiHost = appConfig.getString("AccountApiHost");
		int accountApiPort = appConfig.getInteger("AccountApiPort");
		
		return String.format("%s%s%s", (accountApiPort == 443 ? "https://" : "http://"), accountApiHost, (accountApiPort == 443 ? "" : String.format(":%d", accountApiPort)));
	}

	public long getRequestTimeMillis() {
		return System.currentTimeMillis();
	}
	
	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}
}
