/*
 * Contract for recording events, timings, per-thread start/end timings and float values under a
 * name, with optional string tags.
 */
package com.galroren.stats;

import java.util.Map;

public interface StatTracker {
	
	public void trackEvent(String name, int increment, Map<String, String> tags);
	
	public void trackPerformance(String name, long time, Map<String, String> tags);
	
	public void trackThreadPerformanceStart(String name, Map<String, String> tags);
	
	public void trackThreadPerformanceEnd(String name);
	
	public void trackValue(String name, float value, Map<String, String> tags);
}
