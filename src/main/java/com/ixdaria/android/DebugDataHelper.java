/*
 * Keeps capped lists of debug entries per group and key in the app key-value store, each list
 * saved as a JSON array string. Each group has a registry array of its keys stored under
 * "DebugData.Group." plus the group name, and a master registry named "AllGroups" lists the
 * groups. append registers the key and its group before writing, so getAllDebugData and
 * removeAllDebugData can walk from the master registry to each group and then to each data list.
 * Nothing is cached: every call reads and parses the stored strings again, so appKeyValueStore
 * must be set before any method runs.
 */
package com.ixdaria.android;

import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.json.JsonArray;
import com.galroren.json.JsonObject;

import java.util.Date;
import java.util.List;

public class DebugDataHelper {
	
	private static final String GroupDataKeyPrefix = "DebugData.Group.";
	private static final String MasterGroupName = "AllGroups";
	
	private AppKeyValueStore appKeyValueStore;

	public DebugDataHelper() {
		DependencyInjector.registerObject(this);
	}
	
	public JsonObject getAllDebugData() {
		JsonObject returnValue = new JsonObject();
		
		JsonArray groupRegistry = getGroupRegistry(MasterGroupName);
		List<Object> groups = groupRegistry.toList();
		
		for (Object o : groups) {
			String group = o.toString();
			returnValue.put(group, getDebugData(group));
		}
		
		return returnValue;
	}
	
	public JsonObject getDebugData(String groupName) {
		JsonObject returnValue = new JsonObject();
		
		JsonArray groupRegistry = getGroupRegistry(groupName);
		List<Object> keys = groupRegistry.toList();
		
		for (Object o : keys) {
			String key = o.toString();
			returnValue.put(key, getDataList(groupName, key));
		}
		
		return returnValue;
	}
	
	/**
	 * Stamps the caller's object with the current date string under "astar_debug_time", then trims
	 * the oldest entries from the front. For example, with maxItems 3 and three stored entries,
	 * the fourth is added and index 0 is removed; a maxItems of 0 or less stores an empty list.
	 */
	public void append(String groupName, String key, JsonObject data, int maxItems) {
		appendKeyToGroupRegistryIfNecessary(key, groupName);
		
		data.put("astar_debug_time", new Date().toString());
		
		JsonArray dataList = getDataList(groupName, key);
		dataList.add(data); 
		
		while (dataList.length() > maxItems) {
			dataList.removeByIndex(0);
		}
		
		appKeyValueStore.setString(getDataListKey(groupName, key), dataList.toString());
	}
	
	/**
	 * Same trimming as the JSON variant, but the string entry gets no timestamp.
	 */
	public void append(String groupName, String key, String data, int maxItems) {
		appendKeyToGroupRegistryIfNecessary(key, groupName);
		
		JsonArray dataList = getDataList(groupName, key);
		dataList.add(data); 
		
		while (dataList.length() > maxItems) {
			dataList.removeByIndex(0);
		}
		
		appKeyValueStore.setString(getDataListKey(groupName, key), dataList.toString());
	}
	
	public void removeAllDebugData() {
		JsonArray groupRegistry = getGroupRegistry(MasterGroupName);
		List<Object> groups = groupRegistry.toList();
		
		for (Object o : groups) {
			String group = (String) o;
			
			JsonArray keys = getGroupRegistry(group);
			
			for (Object o2 : keys.toList()) {
				appKeyValueStore.removeKey(getDataListKey(group, ((String)o2)));
			}
			
			appKeyValueStore.removeKey(getGroupRegistryKey(group));
		}
		
		// The master registry is removed only after each group's data lists and its own registry
		// are gone, since the loop above reads it to find them.
		appKeyValueStore.removeKey(getGroupRegistryKey(MasterGroupName));
	}
	
	private JsonArray getGroupRegistry(String groupName) {
		String key = getGroupRegistryKey(groupName);
		String groupsData = appKeyValueStore.getString(key);
		
		// A key that was never written reads as an empty array, so new groups and lists need no
		// setup.
		if (groupsData == null) {
			groupsData = "[]";
		}
		
		JsonArray groups = new JsonArray(groupsData);
		
		return groups;
	}
	
	private JsonArray getDataList(String groupName, String key) {
		String key2 = getDataListKey(groupName, key);
		String data = appKeyValueStore.getString(key2);
		
		if (data == null) {
			data = "[]";
		}
		
		JsonArray dataList = new JsonArray(data);
		
		return dataList;
	}
	
	private String getGroupRegistryKey(String groupName) {
		return GroupDataKeyPrefix + groupName;
	}
	
	private String getDataListKey(String groupName, String key) {
		// Data list keys carry no prefix, so a group "net" with key "calls" is stored under
		// "net.calls".
		return groupName + "." + key;
	}
	
	/**
	 * Adds the key to the group's registry only when absent, then recurses once to register the
	 * group itself in the master registry. For example, appending to group "net" with key "calls"
	 * puts "calls" into "DebugData.Group.net" and "net" into "DebugData.Group.AllGroups"; the
	 * recursion stops because the master group never registers itself.
	 */
	private void appendKeyToGroupRegistryIfNecessary(String key, String groupName) {
		JsonArray groupRegistry = getGroupRegistry(groupName);
		
		if (!groupRegistry.contains(key)) {
			groupRegistry.add(key);
			
			appKeyValueStore.setString(getGroupRegistryKey(groupName), groupRegistry.toString());
		}

		if (!groupName.equals(MasterGroupName)) {
			appendKeyToGroupRegistryIfNecessary(groupName, MasterGroupName);
		}
	}

	// Dependency injection
	
	public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
		this.appKeyValueStore = appKeyValueStore;
	}
}
