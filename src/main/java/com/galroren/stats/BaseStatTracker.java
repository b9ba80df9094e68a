/*
 * Forwards event, performance and value calls to abstract Internal methods that subclasses
 * implement, and handles per-thread timing itself. trackThreadPerformanceStart stores the current
 * time and tags under the calling thread and category. A later trackThreadPerformanceEnd on the
 * same thread and category turns the elapsed time into a trackPerformance call. A daemon timer
 * removes the entries of threads that are no longer alive.
 */
package com.galroren.stats;

import com.galroren.exception.ExceptionHandler;
import com.galroren.exception.ExceptionHandlerAware;
import com.galroren.util.SystemTimeSource;
import com.galroren.util.TimeSource;
import com.galroren.util.TimeSourceAware;
import com.galroren.util.Tuple;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseStatTracker implements StatTracker, TimeSourceAware, ExceptionHandlerAware {

	protected ExceptionHandler exceptionHandler;

	private TimeSource timeSource;

    /**
     * Keyed by thread, then by category; each value holds the start time in milliseconds and the
     * tags given at start.
     */
    private Map<Thread, Map<String, Tuple<Long, Map<String, String>>>> performanceStartTimesByThread;

    public BaseStatTracker() {
    	// Default cleanup period is 30000 milliseconds.
    	this(30000);
    }

	public BaseStatTracker(long cleanupTimerPeriod) {
		this.timeSource = new SystemTimeSource();
		this.performanceStartTimesByThread = new ConcurrentHashMap<Thread, Map<String, Tuple<Long, Map<String, String>>>>();

		// periodically drops start times recorded by threads that have since died
		Timer cleanupTimer = new Timer("StatTracker-CleanupTimer-" + Integer.toHexString(hashCode()), true);
		// The first run comes one period after construction; a zero or negative period makes
		// scheduleAtFixedRate throw IllegalArgumentException.
		cleanupTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					HashSet<Thread> threadsToRemove = new HashSet<>();

					for (Map.Entry<Thread, Map<String, Tuple<Long, Map<String, String>>>> entry : performanceStartTimesByThread.entrySet()) {
						if (!entry.getKey().isAlive()) {
							threadsToRemove.add(entry.getKey());
						}
					}

					for (Thread thread : threadsToRemove) {
						performanceStartTimesByThread.remove(thread);
					}
				} catch (Throwable t) {
					// Routing failures to the handler keeps the timer thread alive, because an
					// exception escaping run would end it; setExceptionHandler must be called
					// before the first run.
					exceptionHandler.handleException(t);
				}
			}
		}, cleanupTimerPeriod, cleanupTimerPeriod);
	}

	@Override
	public void trackEvent(String category, int eventCount, Map<String, String> tags) {
		trackEventInternal(category, eventCount, tags);
	}

	@Override
	public void trackPerformance(String category, long milliseconds, Map<String, String> tags) {
		trackPerformanceInternal(category, milliseconds, tags);
	}

	@Override
	public void trackThreadPerformanceStart(String category, Map<String, String> tags) {
        Thread thread = Thread.currentThread();
        long milliseconds = timeSource.getCurrentTime();

        // The check and put are not atomic, but only the current thread adds its own key and
        // cleanup removes only dead threads.
        if (!performanceStartTimesByThread.containsKey(thread)) {
            performanceStartTimesByThread.put(thread, new HashMap<String, Tuple<Long, Map<String, String>>>());
        }

        // Starting the same category again on this thread overwrites the earlier start.
        performanceStartTimesByThread.get(thread).put(category, new Tuple<>(milliseconds, tags));
	}

	@Override
	public void trackThreadPerformanceEnd(String category) {
		Thread thread = Thread.currentThread();
        long endMilliseconds = timeSource.getCurrentTime();

        if (performanceStartTimesByThread.containsKey(thread)) {
        	// remove pairs each start with at most one end; an end with no matching start on this
        	// thread is ignored.
        	Tuple<Long, Map<String, String>> t = performanceStartTimesByThread.get(thread).remove(category);
        	
            if (t != null) {
                // Example: start at 1000 and end at 1250 reports 250 ms with the tags from the
                // start call, through the overridable trackPerformance.
                this.trackPerformance(category, endMilliseconds - t.getItem1(), t.getItem2());
            }
        }
	}

	@Override
	public void trackValue(String category, float value, Map<String, String> tags) {
		trackValueInternal(category, value, tags);
	}

	@Override
	public void setTimeSource(TimeSource timeSource) {
		this.timeSource = timeSource;
	}

	@Override
	public void setExceptionHandler(ExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}
	
	protected abstract void trackEventInternal(String category, int eventCount, Map<String, String> tags);

	protected abstract void trackPerformanceInternal(String category, long milliseconds, Map<String, String> tags);

	protected abstract void trackValueInternal(String category, float value, Map<String, String> tags);
}
