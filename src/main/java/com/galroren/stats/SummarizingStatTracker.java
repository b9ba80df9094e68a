/*
 * Accumulates events, timings and values in memory and hands their totals to subclass summary
 * methods at each flush. Records are grouped by kind, then by name, then by a hash of the tags,
 * and each group holds lazily created atomic counters plus its tag map. Tracking calls share the
 * read lock, so they run concurrently. Flush takes the write lock only to swap in empty maps and
 * then walks the detached snapshot unlocked. Because a tracking call holds the read lock for its
 * whole update, every group in a snapshot has all of its counters.
 */
package com.galroren.stats;

import com.galroren.hash.Md5Hasher;
import com.galroren.util.AtomicDouble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class SummarizingStatTracker extends BaseStatTracker {
	
	/**
	 * Kind (event, performance or value) to name to tag hash to an item map of counters, with an
	 * optional tags entry.
	 */
	private Map<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, Object>>>> activeData;
	
	private ReadWriteLock activeDataLock;
	
	public SummarizingStatTracker() {
		// Fair mode hands the lock out in roughly arrival order, so a waiting flush is not held
		// off by a steady stream of tracking calls.
		this.activeDataLock = new ReentrantReadWriteLock(true);
		
		resetActiveData();
	}
	
	@Override
	protected void trackEventInternal(String name, int increment, Map<String, String> tags) {
		this.activeDataLock.readLock().lock();
		
		try {
			// calls counts invocations while count sums the increments, e.g. increments 5 and 3
			// give calls 2 and count 8.
			Map<String, Object> itemData = getItemData("event", name, tags);
			
			// number of events tracked
			getAndIncrement(itemData, "calls");
			
			// combined value of all events tracked
			getAndAdd(itemData, "count", increment);
		} finally {
			this.activeDataLock.readLock().unlock();
		}
	}
	
	@Override
	protected void trackPerformanceInternal(String name, long time, Map<String, String> tags) {
		this.activeDataLock.readLock().lock();
		
		try {
			Map<String, Object> itemData = getItemData("performance", name, tags);
			
			// number of calls tracked
			getAndIncrement(itemData, "calls");
			
			// combined time of all calls
			getAndAdd(itemData, "total_time", time);
			
			// fastest tracked performance
			getAndSetIfLess(itemData, "min_time", time);
			
			// slowest tracked performance
			getAndSetIfMore(itemData, "max_time", time);
		} finally {
			this.activeDataLock.readLock().unlock();
		}
	}
	
	@Override
	protected void trackValueInternal(String name, float value, Map<String, String> tags) {
		this.activeDataLock.readLock().lock();
		
		try {
			// The float overloads store these in AtomicDouble, so value sums and bounds stay
			// doubles until flush narrows them to float.
			Map<String, Object> itemData = getItemData("value", name, tags);
			
			// number of values tracked
			getAndIncrement(itemData, "calls");
			
			// combined value of all values tracked
			getAndAdd(itemData, "total_value", value);
			
			// smallest tracked value
			getAndSetIfLess(itemData, "min_value", value);
			
			// largest tracked value
			getAndSetIfMore(itemData, "max_value", value);
		} finally {
			this.activeDataLock.readLock().unlock();
		}
	}
	
	public void flush() {
		this.activeDataLock.writeLock().lock();
		
		final Map<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, Object>>>> activeData;
		
		try {
			// Only the reference swap is locked; tracking calls that start after the unlock record
			// into the fresh maps and appear in the next flush.
			activeData = this.activeData;
			
			resetActiveData();
		} finally {
			this.activeDataLock.writeLock().unlock();
		}
		
		// Every snapshot holds all three kinds, since resetActiveData creates them, so these
		// lookups are not null.
		ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, Object>>> eventsMap = activeData.get("event");
		for (Map.Entry<String, ConcurrentMap<String, ConcurrentMap<String, Object>>> eventMapEntry : eventsMap.entrySet()) {
			for (Map.Entry<String, ConcurrentMap<String, Object>> eventDataEntry : eventMapEntry.getValue().entrySet()) {
				Map<String, Object> eventData = eventDataEntry.getValue();
				// tags is null for an item tracked with null or empty tags, since getItemData
				// stores only non-empty ones.
				Map<String, String> tags = (Map<String, String>)eventData.get("tags");
				long calls = ((AtomicLong)eventData.get("calls")).get();
				long count = ((AtomicLong)eventData.get("count")).get();
				
				trackEventSummary(eventMapEntry.getKey(), calls, count, tags);
			}
		}
		
		ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, Object>>> performancesMap = activeData.get("performance");
		for (Map.Entry<String, ConcurrentMap<String, ConcurrentMap<String, Object>>> performanceMapEntry : performancesMap.entrySet()) {
			for (Map.Entry<String, ConcurrentMap<String, Object>> performanceDataEntry : performanceMapEntry.getValue().entrySet()) {
				Map<String, Object> performanceData = performanceDataEntry.getValue();
				Map<String, String> tags = (Map<String, String>)performanceData.get("tags");
				long calls = ((AtomicLong)performanceData.get("calls")).get();
				long totalTime = ((AtomicLong)performanceData.get("total_time")).get();
				long minTime = ((AtomicLong)performanceData.get("min_time")).get();
				long maxTime = ((AtomicLong)performanceData.get("max_time")).get();
				
				trackPerformanceSummary(performanceMapEntry.getKey(), calls, totalTime, minTime, maxTime, tags);
			}
		}
		
		ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, Object>>> valuesMap = activeData.get("value");
		for (Map.Entry<String, ConcurrentMap<String, ConcurrentMap<String, Object>>> valueMapEntry : valuesMap.entrySet()) {
			for (Map.Entry<String, ConcurrentMap<String, Object>> valueDataEntry : valueMapEntry.getValue().entrySet()) {
				Map<String, Object> valueData = valueDataEntry.getValue();
				Map<String, String> tags = (Map<String, String>)valueData.get("tags");
				long calls = ((AtomicLong)valueData.get("calls")).get();
				// Sums and bounds are narrowed from double to float here.
				float totalValue = (float)((AtomicDouble)valueData.get("total_value")).get();
				float minValue = (float)((AtomicDouble)valueData.get("min_value")).get();
				float maxValue = (float)((AtomicDouble)valueData.get("max_value")).get();
				
				trackValueSummary(valueMapEntry.getKey(), calls, totalValue, minValue, maxValue, tags);
			}
		}
	}
	
	/**
	 * Subclasses receive one call per name and tag combination per flush; a group that tracked
	 * nothing since the last flush produces no call.
	 */
	protected abstract void trackEventSummary(String eventName, long calls, long totalCount, Map<String, String> tags);
	
	protected abstract void trackPerformanceSummary(String performanceName, long calls, long totalTime, long minTime, long maxTime, Map<String, String> tags);
	
	protected abstract void trackValueSummary(String valueName, long calls, float totalValue, float minValue, float maxValue, Map<String, String> tags);
	
	/**
	 * Creation checks, locks the parent map and checks again, so racing threads put a single child
	 * map and then all read back that same map; the existing-entry path takes no lock.
	 */
	private Map<String, Object> getItemData(String type, String name, Map<String, String> tags) {
		ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, Object>>> typeData = this.activeData.get(type);
		
		ConcurrentMap<String, ConcurrentMap<String, Object>> nameData = typeData.get(name);
		
		if (nameData == null) {
			synchronized (typeData) {
				if (!typeData.containsKey(name)) {
					typeData.put(name, new ConcurrentHashMap<String, ConcurrentMap<String, Object>>());
				}
			}
			
			nameData = typeData.get(name);
		}
		
		String tagsHash = getTagsHash(tags);
		
		Map<String, Object> itemData = nameData.get(tagsHash);
		
		if (itemData == null) {
			synchronized (nameData) {
				if (!nameData.containsKey(tagsHash)) {
					ConcurrentMap<String, Object> newItem = new ConcurrentHashMap<String, Object>();
					// Empty and null tag maps are not stored, yet they land under different keys,
					// since null maps to the literal key null and an empty map is hashed.
					if ((tags != null) && !tags.isEmpty()) {
						newItem.put("tags", tags);
					}
					
					nameData.put(tagsHash, newItem);
				}
			}
			
			itemData = nameData.get(tagsHash);
		}
		
		return itemData;
	}
	
	/**
	 * Builds an order-independent key: keys are sorted and each key and value is prefixed with its
	 * length, e.g. {b=x, a=yz} becomes 1:a2:yz1:b1:x, so splits such as a+bc and ab+c cannot
	 * collide. A null value is written as -1:null, and the string is then hashed with Md5Hasher.
	 */
	private String getTagsHash(Map<String, String> tags) {
		if (tags == null) {
			return "null";
		}
		
		ArrayList<String> keys = new ArrayList<String>(tags.keySet());
		Collections.sort(keys);
		
		StringBuilder tagsKey = new StringBuilder();
		for (String key : keys) {
			String value = tags.get(key);
			tagsKey.append(key.length()).append(':').append(key);
			tagsKey.append(value == null ? -1 : value.length()).append(':').append(value);
		}
		
		return new Md5Hasher().hash(tagsKey.toString());
	}
	
	/**
	 * Locking the item map makes create-if-missing happen once, so a concurrent first call cannot
	 * replace a counter another thread has already added to.
	 */
	private void getAndAdd(Map<String, Object> map, String key, long delta) {
		synchronized (map) {
			if (!map.containsKey(key)) {
				map.put(key, new AtomicLong(0));
			}
			
			((AtomicLong)map.get(key)).getAndAdd(delta);
		}
	}
	
	private void getAndAdd(Map<String, Object> map, String key, float delta) {
		synchronized (map) {
			if (!map.containsKey(key)) {
				map.put(key, new AtomicDouble(0.0));
			}
			
			((AtomicDouble)map.get(key)).getAndAdd(delta);
		}
	}
	
	private void getAndIncrement(Map<String, Object> map, String key) {
		getAndAdd(map, key, 1L);
	}
	
	/**
	 * Starts at Long.MAX_VALUE so the first time always becomes the minimum; comparing and setting
	 * under the map lock keeps a concurrent smaller value from being overwritten.
	 */
	private void getAndSetIfLess(Map<String, Object> map, String key, long value) {
		synchronized (map) {
			if (!map.containsKey(key)) {
				map.put(key, new AtomicLong(Long.MAX_VALUE));
			}
			
			AtomicLong al = ((AtomicLong)map.get(key));
			
			if (value < al.get()) {
				al.getAndSet(value);
			}
		}
	}
	
	/**
	 * Starts at 0, so the slowest time reported is never below 0.
	 */
	private void getAndSetIfMore(Map<String, Object> map, String key, long value) {
		synchronized (map) {
			if (!map.containsKey(key)) {
				map.put(key, new AtomicLong(0));
			}
			
			AtomicLong al = ((AtomicLong)map.get(key));
			
			if (value > al.get()) {
				al.getAndSet(value);
			}
		}
	}
	
	/**
	 * Starts at Double.MAX_VALUE so any first value becomes the minimum.
	 */
	private void getAndSetIfLess(Map<String, Object> map, String key, float value) {
		synchronized (map) {
			if (!map.containsKey(key)) {
				map.put(key, new AtomicDouble(Double.MAX_VALUE));
			}
			
			AtomicDouble al = ((AtomicDouble)map.get(key));
			
			if (value < al.get()) {
				al.getAndSet(value);
			}
		}
	}
	
	/**
	 * Starts at -Double.MAX_VALUE, the lowest finite double, so any first value becomes the
	 * maximum.
	 */
	private void getAndSetIfMore(Map<String, Object> map, String key, float value) {
		synchronized (map) {
			if (!map.containsKey(key)) {
				map.put(key, new AtomicDouble(-Double.MAX_VALUE));
			}
			
			AtomicDouble al = ((AtomicDouble)map.get(key));
			
			if (value > al.get()) {
				al.getAndSet(value);
			}
		}
	}
	
	/**
	 * Builds a fresh top-level map pre-filled with the three kinds; the constructor and flush call
	 * it, and flush does so only under the write lock.
	 */
	private void resetActiveData() {
		this.activeData = new ConcurrentHashMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, Object>>>>();
		
		this.activeData.put("event", new ConcurrentHashMap<String, ConcurrentMap<String, ConcurrentMap<String, Object>>>());
		this.activeData.put("performance", new ConcurrentHashMap<String, ConcurrentMap<String, ConcurrentMap<String, Object>>>());
		this.activeData.put("value", new ConcurrentHashMap<String, ConcurrentMap<String, ConcurrentMap<String, Object>>>());
	}
}
