/*
 * Marks named actions as done by keeping a map in the key-value store under OneTimeActionData. The
 * map goes from each action identifier to when and by which app version the action was performed.
 * isActionDone only checks whether the identifier is a key. performAction reads the whole map,
 * adds or overwrites that entry and writes the map back. The store is fetched from the dependency
 * injector on each access.
 */
package com.ixdaria.android.util;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.HashMap;
import java.util.Map;

public class OneTimeActionHelper {
	private static final String OneTimeActionDataKey = "OneTimeActionData";

	public OneTimeActionHelper() {
		DependencyInjector.registerObject(this);
	}
	
	public boolean isActionDone(String inIdentifier) {
		Map<String, Object> oneTimeActionData = getOneTimeActionData();
		
		return oneTimeActionData.containsKey(inIdentifier);
	}
	
	public void performAction(String inIdentifier) {
		Map<String, Object> oneTimeActionData = getOneTimeActionData();
		
		Map<String, Object> actionData = new HashMap<String, Object>();
		
		actionData.put("PerformedByAppVersion", AndroidUtils.getAppVersion().toString());
		actionData.put("PerformedByAppVersionCode", AndroidUtils.getAppVersionCode());
		actionData.put("PerformedAt", System.currentTimeMillis());
		
		// Calling again with the same identifier replaces the earlier record with the current
		// version and time.
		oneTimeActionData.put(inIdentifier, actionData);
		
		saveOneTimeActionData(oneTimeActionData);
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Object> getOneTimeActionData() {
		AppKeyValueStore keyValueStore = (AppKeyValueStore)DependencyInjector.getObjectWithGlobalId("KeyValueStore");
		
		// Copying into a new map lets performAction add entries without changing the map read from
		// the store until saveOneTimeActionData writes it back; when nothing is stored, this
		// yields an empty map.
		Map<String, Object> dataToReturn = new HashMap<String, Object>();

		Map<String, Object> oneTimeActionData = (Map<String, Object>)keyValueStore.getObject(OneTimeActionDataKey);
		
		if (oneTimeActionData != null) {
			dataToReturn.putAll(oneTimeActionData);
		}
		
		return dataToReturn;
	}
	
	private void saveOneTimeActionData(Map<String, Object> inOneTimeActionData) {
		AppKeyValueStore keyValueStore = (AppKeyValueStore)DependencyInjector.getObjectWithGlobalId("KeyValueStore");
		keyValueStore.setObject(OneTimeActionDataKey, inOneTimeActionData);
	}
}
