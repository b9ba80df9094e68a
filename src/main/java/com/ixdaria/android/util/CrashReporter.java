/*
 * Stores a record of any uncaught exception and sends it to the API at a later config update. The
 * constructor installs a default uncaught-exception handler that writes the crash time and stack
 * trace into the key-value store, then hands the throwable to whatever handler was installed
 * before. Each AppConfigDidUpdateNotification then calls appConfigDidUpdate. When the
 * CrashReporterActive flag is on and a crash date is stored, that method builds a JSON report with
 * debug data, logs it through the ApiClient and clears both keys.
 */
package com.ixdaria.android.util;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.DebugDataHelper;
import com.ixdaria.android.api.ApiClient;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.codec.GzipBase58StringEncoder;
import com.galroren.exception.ExceptionHandler;
import com.galroren.json.JsonObject;
import com.galroren.util.DateUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrashReporter {
	/**
	 * A non-null value under this key marks a crash that is still waiting to be reported.
	 */
	private static final String CrashDateKey = "CrashDate";
	private static final String CrashExceptionKey = "CrashException";
	/**
	 * Config flag, defaulting to true, that gates sending stored reports; crashes are still
	 * recorded while it is off.
	 */
	private static final String CrashReporterActiveKey = "CrashReporterActive";
	
	private static final Logger logger = LoggerFactory.getLogger("CrashReporter");
	
	private ApiClient apiClient;
	private AppConfig appConfig;
	private NotificationCenter notificationCenter;
	private AppKeyValueStore appKeyValueStore;
	private ExceptionHandler exceptionHandler;
	private DebugDataHelper debugDataHelper;
	private GzipBase58StringEncoder gzipBase58StringEncoder;
	
	public CrashReporter() {
		super();
		
		DependencyInjector.registerObject(this);
		
		// appConfig and notificationCenter are dereferenced later in this constructor, so these
		// requests must have filled them by then.
		DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
		DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
		DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		DependencyInjector.requestInjection(this, ApiClient.class);
		DependencyInjector.requestInjection(this, DebugDataHelper.class);
		
		appConfig.registerDefaultValue(CrashReporterActiveKey, true);
		
		gzipBase58StringEncoder = new GzipBase58StringEncoder();
		
		// Captured before being replaced so the new handler can chain to it; without the call at
		// the end of the new handler, whatever handling was installed earlier would be skipped.
		final Thread.UncaughtExceptionHandler oldUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread inThread, Throwable inThrowable) {
				// The date is stored first because its presence alone decides whether
				// appConfigDidUpdate sends a report.
				appKeyValueStore.setString(CrashDateKey, DateUtil.format("yyyy-MM-dd HH:mm:ss",  new Date()));
				
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				inThrowable.printStackTrace(printWriter);
				String exception = stringWriter.toString();
				
				appKeyValueStore.setString(CrashExceptionKey, exception);
				
				logger.error("Uncaught exception", inThrowable);
				
				if (oldUncaughtExceptionHandler != null) {
					oldUncaughtExceptionHandler.uncaughtException(inThread, inThrowable);
				}
			}
		});
		
		notificationCenter.addObserver(this, "appConfigDidUpdate", "AppConfigDidUpdateNotification");
	}
	
	public void appConfigDidUpdate(Notification inNotification) {
		boolean crashReporterActive = appConfig.getBoolean(CrashReporterActiveKey);
		
		// If the flag is off, stored crash data stays in place and is sent on the first update
		// after the flag turns on.
		if (crashReporterActive && (appKeyValueStore.getString(CrashDateKey) != null)) {
			sendCrashReport();
			
			// Cleared even when sendCrashReport caught an error, because that method handles its
			// own failures; a report that fails to send is not tried again.
			appKeyValueStore.setString(CrashDateKey, null);
			appKeyValueStore.setString(CrashExceptionKey, null);
		}
	}
	
	private void sendCrashReport() {
		try {
			String crashDate = appKeyValueStore.getString(CrashDateKey);
			String crashException = appKeyValueStore.getString(CrashExceptionKey);
			
			JsonObject crashReport = new JsonObject();
			crashReport.put("Type", "CrashReport");
			crashReport.put("CrashedAt", crashDate);
			// Cause holds the full printed stack trace, including any caused-by chain.
			crashReport.put("Cause", crashException);
			crashReport.put("ClientDebugData", debugDataHelper.getAllDebugData());
			
			apiClient.log("CrashReports", crashReport.toString());
		} catch (Throwable t) {
			exceptionHandler.handleException(t);
		}
	}
	
	public void setApiClient(ApiClient inApiClient) {
		apiClient = inApiClient;
	}
	
	public void setAppConfig(AppConfig inAppConfig) {
		appConfig = inAppConfig;
	}
	
	public void setDebugDataHelper(DebugDataHelper inDebugDataHelper) {
		debugDataHelper = inDebugDataHelper;
	}
	
	public void setNotificationCenter(NotificationCenter inNotificationCenter) {
		notificationCenter = inNotificationCenter;
	}
	
	public void setAppKeyValueStore(AppKeyValueStore inAppKeyValueStore) {
		appKeyValueStore = inAppKeyValueStore;
	}

	public void setExceptionHandler(ExceptionHandler inExceptionHandler) {
		exceptionHandler = inExceptionHandler;
	}
}
