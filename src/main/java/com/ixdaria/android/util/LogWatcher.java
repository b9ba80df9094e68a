/*
 * Periodically reads the device's error-level log lines and appends those that are not stack-trace
 * frames to the debug data under LogOutput and ErrorLines. Watching starts only when a config
 * update arrives with LogWatcherActive on. appConfigDidUpdate then schedules run on a single
 * background thread, first after one second and then with LogWatcherPeriod milliseconds between
 * the end of one pass and the start of the next. Each pass dumps the log, filters and deduplicates
 * lines, then clears the log buffer.
 */
package com.ixdaria.android.util;

import com.ixdaria.android.DebugDataHelper;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.exception.ExceptionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogWatcher implements Runnable {
	private static final String LogWatcherActiveKey = "LogWatcherActive";
	private static final String LogWatcherPeriodKey = "LogWatcherPeriod";
	
	/**
	 * Matches AndroidRuntime continuation lines of a stack trace, such as frames starting with "at
	 * com." or "at android." and lines like "... 12 more" or "Caused by: ", so only a trace's
	 * heading lines are kept.
	 */
	private static final Pattern ExceptionLinePattern = Pattern.compile("AndroidRuntime:\\s+(\\.\\.\\. [0-9]+ more|at (com|net|org|android)\\.|Caused by: )");
	/**
	 * Matches logcat buffer headers of the form "--------- beginning of main".
	 */
	private static final Pattern LogStartPattern = Pattern.compile("[\\-]+ beginning of");
	
	private AppConfig appConfig;
	private ExceptionHandler exceptionHandler;
	private NotificationCenter notificationCenter;
	private DebugDataHelper debugDataHelper;
	private ScheduledExecutorService executorService;
	/**
	 * Volatile because run writes it on the executor thread while appConfigDidUpdate reads it
	 * under the monitor.
	 */
	private volatile boolean running;
	
	public LogWatcher() {
		this.executorService = Executors.newSingleThreadScheduledExecutor();
		
		DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
		DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		DependencyInjector.requestInjection(this, DebugDataHelper.class);
		
		appConfig.registerDefaultValue(LogWatcherActiveKey, false);
		// Period in milliseconds, matching the TimeUnit used when scheduling.
		appConfig.registerDefaultValue(LogWatcherPeriodKey, 15000);

		running = false;

		notificationCenter.addObserver(this, "appConfigDidUpdate", "AppConfigDidUpdateNotification");
	}

	public synchronized void appConfigDidUpdate(Notification inNotification) {
		boolean active = appConfig.getBoolean(LogWatcherActiveKey);
		int period = appConfig.getInteger(LogWatcherPeriodKey);
		
		// running is set when the watcher is first scheduled. This check therefore blocks any
		// further schedule, and a later period change is not applied.
		if (active && !running) {
			running = true;
			executorService.scheduleWithFixedDelay(this, 1000, period, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void run() {
		try {
			running = true;

			readLogs();
		} catch (Throwable t) {
			// Errors are swallowed here because an exception escaping run would cancel all later
			// executions of the fixed-delay schedule.
			exceptionHandler.handleException(t);
		}
	}
	
	private void readLogs() throws IOException {
		// The -d flag dumps the current buffer and exits, so the read loop below ends; *:E keeps
		// only error priority and above.
		Process process = Runtime.getRuntime().exec("logcat -v threadtime -d *:E");
	    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    try {
	    
	    String line;
	    // Deduplicates only within one pass; a line logged again after the clear is appended again
	    // on a later pass.
	    Set<String> seenLines = new HashSet<String>();
	    
	    do {
	    	line = bufferedReader.readLine();
	    	
	    	if ((line != null) && !seenLines.contains(line) && shouldSave(line)) {
	    		debugDataHelper.append("LogOutput", "ErrorLines", line, 25);
	    		seenLines.add(line);
	    	}
	    } while (line != null);
	    } finally {
	    	bufferedReader.close();
	    	process.destroy();
	    }
	    
	    // Clearing the buffer keeps the next dump from returning lines already saved in this pass.
	    Process clearProcess = Runtime.getRuntime().exec("logcat -c");
	    clearProcess.getOutputStream().close();
	    clearProcess.getInputStream().close();
	    clearProcess.getErrorStream().close();
	}
	
	/**
	 * Example: "E AndroidRuntime: FATAL EXCEPTION: main" passes every check and is kept, while "E
	 * AndroidRuntime:   at android.os.Looper.loop" matches ExceptionLinePattern and is dropped.
	 */
	private boolean shouldSave(String inLine) {
		if (inLine.contains("LoggingExceptionHandler")) {
			return false;
		}
		
		Matcher exceptionLineMatcher = ExceptionLinePattern.matcher(inLine);
		if (exceptionLineMatcher.find()) {
			return false;
		}
		
		Matcher logStartMatcher = LogStartPattern.matcher(inLine);
		if (logStartMatcher.find()) {
			return false;
		}
		
		return true;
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

	public void setExceptionHandler(ExceptionHandler inExceptionHandler) {
		exceptionHandler = inExceptionHandler;
	}
}
