package com.ixdaria.android;

import java.util.List;
import java.util.Map;

/**
 * If you want to provide your own merge algorithm, implement this interface.
 */
public interface MapMerger {
	/**
	 * Combines the given maps into one. MapMergers holds the built-in rules.
	 */
	public Map merge(List<Map> maps);
}
