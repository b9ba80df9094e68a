package com.galroren.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An event tracker implementation suitable for tracking a specific event type. This implementation
 * tracks count and last occurance time. It can also provide rate information if {@code EventTracker.increment()}
 * is used to increase the count (reason being {@code EventTracker.increment(long amount)} expects an aggregate count).
 * 
 */
public class EventTracker {

	private String name;
	
	/**
	 * The total number of times the event has occurred
	 */
	private AtomicLong count;
	
	/**
	 * The time of the last occurance of the event (milliseconds since epoch)
	 */
	private long lastOccurenceTime;
	
	/**
	 * The list of timestamps by which rate information is calculated. This
	 * list is not necessarily in any particular order. Time is represented in
	 * number of milliseconds since epoch.
	 */
	private List<Long> rateData;
	
	/**
	 * The number of occurances for which we retain rate information
	 */
	private int rateMeasureWindowSize = 250;
	
	/**
	 * Resets the counter and clears the rate data.
	 */
	public void reset() {
		this.count = new AtomicLong(0);
		this.rateData.clear();
	}
	
	/**
	 * Returns the time of the last event-occurance (milliseconds since epoch). This is the last
	 * time that a count-increase was recorded not the last time one of the get-methods was
	 * called.
	 */
	public long getLastOccurenceTime() {
		return this.lastOccurenceTime;
	}
	
	/**
	 * Returns the number of seconds since the last occurance of the event.
	 */
	public int getSecondsSinceLastOccurrence() {
		if (this.lastOccurenceTime > 0) {
			return (int)((System.currentTimeMillis() - this.lastOccurenceTime) / 1000.0);
		}
		
		return (-1);
	}
	
	/**
	 * Returns the total number of times the event has occurred
	 */
	public long getCount() {
		return this.count.get();
	}
	
	/**
	 * Returns the current rate of event occurrence. The rate only reflects a small
	 * number of recent events. It is not necessarily an indication of the overall
	 * rate of occurrence.
	 */
	public float getRate() {
		if (this.rateData.size() > 0) {
			long timespan = this.rateData.get(this.rateData.size() - 1) - this.rateData.get(0);
			
			if (timespan == 0) {
				timespan = 1;
			}
			
			float eventsPerSecond = (float)(this.rateData.size() * 1000.0)/(float) timespan;
			
			return eventsPerSecond;
		}
		
		return (0);
	}
	
	/**
	 * Increments the internal occurrence count by one and appends a timestamp
	 * to the internal data-structure responsible for maintaining rate information.
	 */
	public void increment() {
		this.lastOccurenceTime = System.currentTimeMillis();
		this.count.getAndIncrement();
		
		synchronized (rateData) {
			this.rateData.add(this.lastOccurenceTime);
			
			while (this.rateData.size() > this.rateMeasureWindowSize) {
				this.rateData.remove(0);
			}
		}
	}
	
	/**
	 * Increments the internal occurrence count by the specified amount. Internal rate-data
	 * not affected.
	 */
	public void increment(long amount) {
		this.lastOccurenceTime = System.currentTimeMillis();
		this.count.getAndAdd(amount);
	}
	
	public void increment(String user) {
		this.lastOccurenceTime = System.currentTimeMillis();
		this.count.getAndIncrement();
		
		synchronized (rateData) {
			this.rateData.add(System.currentTimeMillis());
			
			while (this.rateData.size() > this.rateMeasureWindowSize) {
				this.rateData.remove(0);
			}
		}
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getRateMeasureWindowSize() {
		return this.rateMeasureWindowSize;
	}
	
	public void setRateMeasureWindowSize(int rateMeasureWindowSize) {
		this.rateMeasureWindowSize = rateMeasureWindowSize;
	}
	
	public EventTracker() {
		this.count = new AtomicLong(0);
		this.rateData = Collections.synchronizedList(new ArrayList<Long>(this.rateMeasureWindowSize));
	}
}
