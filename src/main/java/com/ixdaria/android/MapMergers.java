/*
 * Two MapMerger implementations that merge a list of maps with earlier maps taking precedence: for
 * each key the first non-null value wins. When that winning value is a map, it and every later map
 * value under the same key are merged recursively by the same merger, so nested maps combine
 * instead of being replaced. The key-excluding variant takes the first value as is for keys in
 * keysToExclude, and since its recursion calls its own merge, the exclusion holds at every nesting
 * depth.
 */
package com.ixdaria.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapMergers {

	public static final MapMerger AllInclusiveMapMerger = new MapMerger() {
		public Map merge(List<Map> maps) {
			Map merged = new HashMap();
			
			for (int i = 0; i < maps.size(); i++) {
				for (Object key : maps.get(i).keySet()) {
					// Keys already set are skipped, which gives earlier maps precedence: [{a:1},
					// {a:2, b:3}] merges to {a:1, b:3}.
					if (!merged.containsKey(key)) {
						Object value = maps.get(i).get(key);
						
						// Null values are passed over, so a later map can still supply the key.
						if (value != null) {
							// Deep merge maps
							if (value instanceof Map) {								
								// Add this value and all values which match the key & are maps
								List<Map> values = new ArrayList<Map>(maps.size() - i - 1);
								
								values.add((Map)value);
								
								// Later values that aren't maps are dropped from the deep merge:
								// [{m:{x:1}}, {m:5}, {m:{y:2}}] gives {m:{x:1, y:2}}.
								for (int j = i + 1; j < maps.size(); j++) {
									Object otherValue = maps.get(j).get(key);
									
									if (otherValue != null) {
										if (otherValue instanceof Map) {
											values.add((Map)otherValue);
										}
									}
								}
								
								// Merge the values
								merged.put(key, merge(values));
							}
							else {
								merged.put(key, value);
							}
						}					
					}
				}
			}
			
			return merged;
		}			
	};
	
	public static MapMerger getKeyExcludingMapMerger(final Set keysToExclude) {
		return new MapMerger() {
			public Map merge(List<Map> maps) {
				Map merged = new HashMap();
				
				for (int i = 0; i < maps.size(); i++) {
					for (Object key : maps.get(i).keySet()) {
						if (!merged.containsKey(key)) {
							Object value = maps.get(i).get(key);
							
							if (value != null) {
								// Deep merge maps
								if ((value instanceof Map) && !keysToExclude.contains(key)) {								
									// Add this value and all values which match the key & are maps
									List<Map> values = new ArrayList<Map>(maps.size() - i - 1);
									
									values.add((Map)value);
									
									for (int j = i + 1; j < maps.size(); j++) {
										Object otherValue = maps.get(j).get(key);
										
										if (otherValue != null) {
											if (otherValue instanceof Map) {
												values.add((Map)otherValue);
											}
										}
									}
									
									// Merge the values
									merged.put(key, merge(values));
								}
								else {
									merged.put(key, value);
								}
							}					
						}
					}
				}
				
				return merged;
			}			
		};		
	}
}
