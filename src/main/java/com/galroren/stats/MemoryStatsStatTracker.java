/*
 * Stores tracked events, timings and values in a MemoryStats, folding a single tag into the stat
 * name; setMemoryStats must be called before any tracking method runs, since each one calls
 * straight into it.
 */
package com.galroren.stats;

import com.galroren.util.StatTrackerUtil;

import java.util.Map;

public class MemoryStatsStatTracker extends BaseStatTracker {
	
	private MemoryStats memoryStats;
	
	public MemoryStatsStatTracker() {
		super();
	}
	
	public MemoryStatsStatTracker(long trackPeriod) {
		super(trackPeriod);
	}
	
	@Override
	protected void trackEventInternal(String name, int count, Map<String, String> tags) {
		this.memoryStats.countEvent(getStatName(name, tags), count);
	}
	
	@Override
	protected void trackPerformanceInternal(String name, long time, Map<String, String> tags) {
		this.memoryStats.countPerformance(getStatName(name, tags), time);
	}
	
	@Override
	protected void trackValueInternal(String name, float value, Map<String, String> tags) {
		this.memoryStats.countValue(getStatName(name, tags), value);
	}
	
	/**
	 * Only a map with exactly one tag changes the name, e.g. db.query with table=users gives
	 * db.query.table.users when normalization leaves both parts as they are; zero or several tags
	 * leave the name unchanged.
	 */
	private String getStatName(String name, Map<String, String> tags) {
		if ((tags != null) && (tags.size() == 1)) {
			for (Map.Entry<String, String> tag : tags.entrySet()) {
				name = String.format("%s.%s.%s", name, StatTrackerUtil.normalizeNameComponent(tag.getKey()), StatTrackerUtil.normalizeNameComponent(tag.getValue()));
				
				break;
			}
		}
		
		return name;
	}
	
	public void setMemoryStats(MemoryStats memoryStats) {
		this.memoryStats = memoryStats;
	}
}
