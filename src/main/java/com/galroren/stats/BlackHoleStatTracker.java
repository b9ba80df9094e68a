/*
 * Lets code that needs a StatTracker run with tracking disabled: every call returns at once, keeps
 * no state, and needs no start and end pairing.
 */
package com.galroren.stats;

import java.util.Map;

/**
 * An implementation of {@link StatTracker} that does nothing
 */
public class BlackHoleStatTracker implements StatTracker {
	@Override
	public void trackEvent(String category, int eventCount, Map<String, String> tags) {
		
	}

	@Override
	public void trackPerformance(String category, long milliseconds, Map<String, String> tags) {
		
	}

	@Override
	public void trackThreadPerformanceEnd(String category) {
		
	}

	@Override
	public void trackThreadPerformanceStart(String category, Map<String, String> tags) {
		
	}

	@Override
	public void trackValue(String category, float value, Map<String, String> tags) {
		
	}
}
