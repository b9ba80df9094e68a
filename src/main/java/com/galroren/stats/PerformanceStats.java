/*
 * Aggregates durations for one named timing: count, total, average, fastest, slowest and the 25
 * most recent, newest first. Durations arrive directly through count or from a countStart/countEnd
 * pair keyed by thread id, where countEnd measures against the time source and then calls count.
 * Counters are atomics, min and max change under this object's lock, and the recent list is
 * trimmed under its own lock.
 */
package com.galroren.stats;

import com.galroren.util.SystemTimeSource;
import com.galroren.util.TimeSource;
import com.galroren.util.TimeSourceAware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PerformanceStats implements TimeSourceAware {
	
	private TimeSource timeSource;
	
	private List<Long> performances;
	
	/**
	 * Thread id to start time for timings in progress; there is one slot per thread, so a second
	 * start on the same thread replaces the first start time.
	 */
	private ConcurrentHashMap<Long, Long> activeTrackers;
	
	private AtomicLong count;
	
	private AtomicLong total;
	
	private volatile long max;
	
	private volatile long min;
	
	private AtomicLong activeCount;
	
	public PerformanceStats() {
		this.timeSource = new SystemTimeSource();
		
		this.performances = Collections.synchronizedList(new ArrayList<Long>());
		this.activeTrackers = new ConcurrentHashMap<Long, Long>();
		
		this.count = new AtomicLong(0);
		this.total = new AtomicLong(0);
		
		this.max = 0L;
		// Starts high so that the first shorter duration replaces it; getMin returns 10000000
		// until then.
		this.min = 10000000L;
		
		this.activeCount = new AtomicLong(0);
	}
	
	public void count(long performance) {
		this.total.getAndAdd(performance);
		this.count.getAndIncrement();
		
		synchronized (this) {
			if (performance > this.max) {
				this.max = performance;
			}
			
			if (performance < this.min) {
				this.min = performance;
			}
		}
		
		this.performances.add(0, performance);
		
		// The size check and removal run under the list's own lock so concurrent adds cannot
		// interleave with them; once a 26th duration is added, the oldest is dropped.
		synchronized (this.performances) {
			while (this.performances.size() > 25) {
				this.performances.remove(this.performances.size() - 1);
			}
		}
	}
	
	public void countStart(long threadId) {
		this.activeTrackers.put(threadId, this.timeSource.getCurrentTime());
		
		this.activeCount.getAndIncrement();
	}
	
	/**
	 * Returns the measured duration, or -1 when no start is recorded for this thread.
	 */
	public long countEnd(long threadId) {
		if (this.activeTrackers.containsKey(threadId)) {
			Long startTime = this.activeTrackers.get(threadId);
			
			if (startTime != null) {
				this.activeTrackers.remove(threadId);
				
				long duration = this.timeSource.getCurrentTime() - startTime;
				
				count(duration);
				
				this.activeCount.getAndDecrement();
				
				return duration;
			} else {
				return 0;
			}
		} else {
			return -1L;
		}
	}
	
	@Override
	public void setTimeSource(TimeSource timeSource) {
		this.timeSource = timeSource;
	}
	
	public String getPerformanceList() {
		StringBuilder sb = new StringBuilder(100);
		
		synchronized (this.performances) {
			for (int i = 0; i < this.performances.size(); i++) {
				sb.append(this.performances.get(i));
				
				if (i < (this.performances.size() - 1)) {
					sb.append(",");
				}
			}
		}
		
		return sb.toString();
	}
	
	public long getCount() {
		return this.count.get();
	}
	
	public long getTotal() {
		return this.total.get();
	}
	
	public long getMax() {
		return this.max;
	}
	
	public long getMin() {
		return this.min;
	}
	
	public long getActiveCount() {
		return this.activeCount.get();
	}
	
	/**
	 * Returns NaN while count is 0, since float 0/0 is NaN.
	 */
	public float getAverage() {
		return (float)this.total.get() / this.count.get();
	}
}
