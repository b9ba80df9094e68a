/*
 * Keeps in-process statistics in four concurrent maps keyed by name: event counters, exception
 * counters keyed by stack-trace text, timing stats and value stats. It renders each map as a text
 * report. The count methods create an entry on first use and then update it, and the clear methods
 * drop entries. Timings arrive either as finished durations or as a start/end pair made on one
 * thread. When threadSafe is set, timing starts and clears are ordered by a read/write lock, so a
 * clear never removes an entry whose timing is in progress.
 */
package com.galroren.stats;

import com.galroren.util.SystemTimeSource;
import com.galroren.util.TimeSource;
import com.galroren.util.TimeSourceAware;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MemoryStats implements TimeSourceAware {
	
	/**
	 * Clock for the ages in the event and exception reports only; each PerformanceStats created
	 * here keeps its own SystemTimeSource.
	 */
	private TimeSource timeSource;
	
	private Map<String, EventTracker> events;
	
	private Map<String, EventTracker> exceptions;
	
	private Map<String, PerformanceStats> performances;
	
	private Map<String, ValueStats> values;
	
	/**
	 * Taken for reading by countPerformanceStart and for writing by clearPerformances, and only
	 * when threadSafe is true; other methods rely on the concurrent maps alone.
	 */
	private ReentrantReadWriteLock performancesLock;
	
	/**
	 * False by default, which selects the unlocked paths in countPerformanceStart and
	 * clearPerformances.
	 */
	private boolean threadSafe;
	
	public MemoryStats() {
		this.timeSource = new SystemTimeSource();

		this.events = new ConcurrentHashMap<String, EventTracker>();
		this.exceptions = new ConcurrentHashMap<String, EventTracker>();
		this.performances = new ConcurrentHashMap<String, PerformanceStats>();
		this.values = new ConcurrentHashMap<String, ValueStats>();

		this.performancesLock = new ReentrantReadWriteLock();
		this.threadSafe = false;
	}
	
	/**
	 * Returns the live map, not a copy, so callers see later counts and any change they make
	 * alters this object's state.
	 */
	public Map<String, EventTracker> getEvents() {
		return this.events;
	}
	
	public Map<String, EventTracker> getExceptions() {
		return this.exceptions;
	}
	
	public Map<String, ValueStats> getValues() {
		return this.values;
	}
	
	/**
	 * Lists events sorted by name as comma-separated lines under a header row.
	 */
	public String printEventReport() {
		ArrayList<String> names = new ArrayList<String>(this.events.keySet());
		
		Collections.sort(names);
		
		StringBuilder sb = new StringBuilder(names.size() * 100);
		
		sb.append("name, count, last occurrence (s ago)\n");
		
		for (String name : names) {
			// The age is the clock's current time minus the last occurrence, divided by 1000 to
			// match the seconds header; e.g. a gap of 7000 prints 7.
			sb.append(String.format("%s, %s, %s%n", name, Long.toString(this.events.get(name).getCount()), (this.timeSource.getCurrentTime() - this.events.get(name).getLastOccurenceTime()) / 1000));
		}
		
		return sb.toString();
	}
	
	/**
	 * Lists exceptions most frequent first; each block is the count, the age in brackets, the full
	 * stack trace and a dashed separator.
	 */
	public String printExceptionReport() {
		final Map<String, EventTracker> exceptions = this.exceptions;
		
		ArrayList<String> names = new ArrayList<String>(this.exceptions.keySet());
		
		Collections.sort(names, new Comparator<String>() {
			
			@Override
			public int compare(String o1, String o2) {
				long count1 = exceptions.get(o1).getCount();
				long count2 = exceptions.get(o2).getCount();
				
				// Subtracting the first count from the second puts larger counts first, e.g.
				// counts 3 and 8 give 5, so the 8 sorts ahead.
				return (int)(count2 - count1);
			}
		});
		
		StringBuilder sb = new StringBuilder(names.size() * 400);
		
		for (String name : names) {
			sb.append(String.format("%s [%s]%n%s%n-----------------%n", Long.toString(this.exceptions.get(name).getCount()), (this.timeSource.getCurrentTime() - this.exceptions.get(name).getLastOccurenceTime()) / 1000, name));
		}
		
		return sb.toString();
	}
	
	/**
	 * An entry created by countPerformanceStart that has not yet ended has a count of 0, so its
	 * average prints as NaN and its slowest as 0.
	 */
	public String printPerformanceReport() {
		ArrayList<String> names = new ArrayList<String>(this.performances.keySet());
		
		Collections.sort(names);
		
		StringBuilder sb = new StringBuilder(names.size() * 100);
		
		sb.append("name, count, average (ms), slowest (ms)\n");
		
		for (String name : names) {
			PerformanceStats performanceStats = this.performances.get(name);
			
			sb.append(String.format("%s, %s, %s, %s%n", name, performanceStats.getCount(), performanceStats.getAverage(), performanceStats.getMax()));
		}
		
		return sb.toString();
	}
	
	public String printValuesReport() {
		ArrayList<String> names = new ArrayList<String>(this.values.keySet());
		
		Collections.sort(names);
		
		StringBuilder sb = new StringBuilder(names.size() * 100);
		
		sb.append("name,count,avg,max,min\n");
		
		for (String name : names) {
			ValueStats valueStats = this.values.get(name);
			
			sb.append(String.format("%s,%s,%s,%s,%s%n", name, valueStats.getCount(), valueStats.getAverage(), valueStats.getMax(), valueStats.getMin()));
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns the names that have at least one start not yet matched by an end, sorted by name.
	 */
	public ArrayList<String> printUnfinishedPerformances() {
		ArrayList<String> results = new ArrayList<String>();
		
		for (String name : this.performances.keySet()) {
			if (this.performances.get(name).getActiveCount() > 0) {
				results.add(name);
			}
		}
		
		Collections.sort(results);
		
		return results;
	}
	
	/**
	 * Count one occurrence of event with given name
	 * 
	 * @param name name of event
	 */
	public void countEvent(String name) {
		// putIfAbsent keeps the first tracker when two threads race past the containsKey check, so
		// both increments land on the same tracker.
		if (!this.events.containsKey(name)) {
			this.events.putIfAbsent(name, new EventTracker());
		}
		
		this.events.get(name).increment();
	}
	
	public void countEvent(String name, long delta) {
		if (!this.events.containsKey(name)) {
			this.events.putIfAbsent(name, new EventTracker());
		}
		
		this.events.get(name).increment(delta);
	}
	
	/**
	 * Count exception occurrence
	 * 
	 * @param e exception
	 * @param message custom message
	 */
	public void countException(Throwable e, String message) {
		StringWriter sw = new StringWriter(15000);
		
		e.printStackTrace(new PrintWriter(sw));
		
		String report = sw.toString();
		
		// Exceptions are keyed by the whole printed trace, so only throws with identical type,
		// message, frames and causes share a counter.
		if (!this.exceptions.containsKey(report)) {
			this.exceptions.putIfAbsent(report, new EventTracker());
		}
		
		this.exceptions.get(report).increment(message);
	}
	
	/**
	 * Count exception occurrence
	 * 
	 * @param e exception
	 */
	public void countException(Throwable e) {
		countException(e, null);
	}
	
	public void countPerformance(String name, long duration) {
		if (!this.performances.containsKey(name)) {
			this.performances.putIfAbsent(name, new PerformanceStats());
		}
		
		this.performances.get(name).count(duration);
	}
	
	public void countValue(String name, float value) {
		if (!this.values.containsKey(name)) {
			this.values.putIfAbsent(name, new ValueStats());
		}
		
		this.values.get(name).count(value);
	}
	
	/**
	 * In thread-safe mode the read lock is held from the lookup through countStart, so
	 * clearPerformances, which needs the write lock, cannot remove the entry before its active
	 * count rises.
	 */
	public void countPerformanceStart(String name) {
		if (this.threadSafe) {
			this.performancesLock.readLock().lock();

			if (!this.performances.containsKey(name)) {
				// A ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so the read
				// lock is released first; taking the write lock while still holding it would
				// deadlock.
				this.performancesLock.readLock().unlock();
				this.performancesLock.writeLock().lock();

				// Another thread may have added the name in the gap between the two locks, so
				// putIfAbsent keeps whichever entry came first.
				this.performances.putIfAbsent(name, new PerformanceStats());

				// Taking the read lock before releasing the write lock is the allowed downgrade,
				// leaving no gap in which a clear could run.
				this.performancesLock.readLock().lock();
				this.performancesLock.writeLock().unlock();
			}

			this.performances.get(name).countStart(Thread.currentThread().getId());

			this.performancesLock.readLock().unlock();
		} else {
			if (!this.performances.containsKey(name)) {
				this.performances.put(name, new PerformanceStats());
			}

			this.performances.get(name).countStart(Thread.currentThread().getId());
		}
	}
	
	/**
	 * Start times are keyed by thread id, so the end must come from the thread that made the
	 * start; an unknown name is ignored.
	 */
	public void countPerformanceEnd(String name) {
		if (this.performances.containsKey(name)) {
			this.performances.get(name).countEnd(Thread.currentThread().getId());
		}
	}
	
	public Map<String, PerformanceStats> getPerformances() {
		return this.performances;
	}
	
	public void clearEvents() {
		this.events.clear();
	}
	
	public void clearExceptions() {
		this.exceptions.clear();
	}
	
	public void clearPerformances() {
		if (this.threadSafe) {
			this.performancesLock.writeLock().lock();

			for (Map.Entry<String, PerformanceStats> entry : this.performances.entrySet()) {
				// Only entries with no timing in progress are dropped, so a later
				// countPerformanceEnd still finds its entry; removing while iterating is allowed
				// on a ConcurrentHashMap.
				if (entry.getValue().getActiveCount() == 0) {
					this.performances.remove(entry.getKey());
				}
			}

			this.performancesLock.writeLock().unlock();
		} else {
			// Drops every entry, including those with timings in progress; their later
			// countPerformanceEnd calls find no entry and record nothing.
			this.performances.clear();
		}
	}
	
	public void clearValues() {
		this.values.clear();
	}
	
	@Override
	public void setTimeSource(TimeSource timeSource) {
		this.timeSource = timeSource;
	}
	
	public boolean getThreadSafe() {
		return this.threadSafe;
	}
	
	public void setThreadSafe(boolean threadSafe) {
		this.threadSafe = threadSafe;
	}
}
