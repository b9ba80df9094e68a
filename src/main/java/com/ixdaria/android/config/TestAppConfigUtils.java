/*
 * Replaces one AppConfig entry with a map parsed from JSON and posts
 * AppConfigDidUpdateNotification, only when DebugConfig allows access.
 */
package com.ixdaria.android.config;

import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.json.JsonObject;

public class TestAppConfigUtils {
    public static void loadConfig(String key, String data) {
        if (DebugConfig.isAvailable()) {
            AppConfig appConfig = (AppConfig)DependencyInjector.getObjectWithGlobalId("AppConfig");

            JsonObject config = new JsonObject(data);

            appConfig.configMap.remove(key);

            // Stored under the plain key, so a versioned key for the same name still wins.
            appConfig.configMap.put(key, config.toMap());

            appConfig.notificationCenter.postNotification("AppConfigDidUpdateNotification", appConfig, null);
        }
    }
}
