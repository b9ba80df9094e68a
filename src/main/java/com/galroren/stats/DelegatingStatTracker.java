/*
 * Fans every StatTracker call out to the registered trackers in the order they were added. Each
 * call iterates over a copy of the list taken under its lock, so trackers can be added or removed
 * from other threads during a fan-out. A failure in one tracker goes to the exception handler, and
 * the remaining trackers are still called.
 */
package com.galroren.stats;

import com.galroren.exception.ExceptionHandler;
import com.galroren.exception.ExceptionHandlerAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DelegatingStatTracker implements StatTracker, ExceptionHandlerAware {

	private ExceptionHandler exceptionHandler;

	/**
	 * The list also serves as the lock for adding, removing and copying.
	 */
	private List<StatTracker> statTrackers;

	public DelegatingStatTracker() {
		this.statTrackers = new ArrayList<>();
	}

	@Override
	public void trackEvent(String category, int eventCount, Map<String, String> tags) {
		for (StatTracker statTracker : getCurrentStatTrackersList()) {
			try {
				statTracker.trackEvent(category, eventCount, tags);
			} catch (Throwable t) {
				// setExceptionHandler must be called first; without a handler, a failing tracker
				// ends the loop with a NullPointerException.
				exceptionHandler.handleException(t);
			}
		}
	}

	@Override
	public void trackPerformance(String category, long milliseconds, Map<String, String> tags) {
		for (StatTracker statTracker : getCurrentStatTrackersList()) {
			try {
				statTracker.trackPerformance(category, milliseconds, tags);
			} catch (Throwable t) {
				exceptionHandler.handleException(t);
			}
		}
	}

	@Override
	public void trackThreadPerformanceStart(String category, Map<String, String> tags) {
		for (StatTracker statTracker : getCurrentStatTrackersList()) {
			try {
				statTracker.trackThreadPerformanceStart(category, tags);
			} catch (Throwable t) {
				exceptionHandler.handleException(t);
			}
		}
	}

	@Override
	public void trackThreadPerformanceEnd(String category) {
		for (StatTracker statTracker : getCurrentStatTrackersList()) {
			try {
				// The call stays on the caller's thread, so thread-keyed trackers such as
				// BaseStatTracker see start and end on the same thread.
				statTracker.trackThreadPerformanceEnd(category);
			} catch (Throwable t) {
				exceptionHandler.handleException(t);
			}
		}
	}

	@Override
	public void trackValue(String category, float value, Map<String, String> tags) {
		for (StatTracker statTracker : getCurrentStatTrackersList()) {
			try {
				statTracker.trackValue(category, value, tags);
			} catch (Throwable t) {
				exceptionHandler.handleException(t);
			}
		}
	}

	private List<StatTracker> getCurrentStatTrackersList() {
		synchronized (statTrackers) {
			// A tracker added or removed during a fan-out takes effect from the next call.
			return new ArrayList<>(statTrackers);
		}
	}

	public void addStatTracker(StatTracker statTracker) {
		synchronized (statTrackers) {
			// Duplicates are allowed; a tracker added twice receives each call twice.
			statTrackers.add(statTracker);
		}
	}

	public void removeStatTracker(StatTracker statTracker) {
		synchronized (statTrackers) {
			// Removes only the first entry equal to the given tracker.
			statTrackers.remove(statTracker);
		}
	}

	@Override
	public void setExceptionHandler(ExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}
}
