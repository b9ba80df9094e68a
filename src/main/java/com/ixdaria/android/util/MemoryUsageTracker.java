/*
 * Samples this process's Dalvik proportional set size on a timer and keeps the 250 most recent
 * samples in a JSON array, logging the array at trace level after each sample. The main activity
 * must be injected during construction, because the constructor uses it right away to get the
 * ActivityManager.
 */
package com.ixdaria.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Debug;

import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.json.JsonArray;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryUsageTracker {
	private static final Logger logger = LoggerFactory.getLogger("MemoryUsageTracker");

	private Activity mainActivity;
	private ActivityManager activityManager;
	private JsonArray data;
	private int dataPointsToKeep;

	public MemoryUsageTracker() {
		DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");

		activityManager = (ActivityManager)mainActivity.getSystemService(Activity.ACTIVITY_SERVICE);

		data = new JsonArray();
		dataPointsToKeep = 250;
	}

	public void trackMemoryUsage(long inInterval) {
		Timer timer = new Timer("MemoryUsageTracker-UpdateTimer-" + Integer.toHexString(hashCode()));
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				updateData();

				logger.trace("Memory usage: {}", data);
			}
		};

		// The first sample comes after one interval, then one every inInterval milliseconds; each
		// call starts another timer thread feeding the same array.
		timer.scheduleAtFixedRate(task, inInterval, inInterval);
	}

	private void updateData() {
		int[] pids = new int[] { android.os.Process.myPid() };
		Debug.MemoryInfo[] info = activityManager.getProcessMemoryInfo(pids);

		data.add(info[0].dalvikPss);

		// Trims from the front, so the array holds at most 250 entries ordered oldest first.
		while (data.size() > dataPointsToKeep) {
			data.removeByIndex(0);
		}
	}

	public void setMainActivity(Activity inMainActivity) {
		mainActivity = inMainActivity;
	}
}
