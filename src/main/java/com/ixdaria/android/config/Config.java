/*
 * Key-value settings store with two layers: a mutable map that subclasses fill and a map of
 * registered defaults. Every typed getter goes through getObject, which tries a key suffixed with
 * the app version, then the plain key, then the default, holding the configMap lock during the
 * lookup. Typed getters log and return null, 0 or false when the value is missing or of the wrong
 * type.
 */
package com.ixdaria.android.config;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.MapMerger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {
    protected Logger logger;
    protected Map<String, Object> configMap;
    protected Map<String, Object> defaultValues;

    public Config() {
        this.logger = LoggerFactory.getLogger(getClass().getSimpleName());

        this.defaultValues = new HashMap<>();
        this.configMap = new HashMap<>();
    }

    public Object getObject(String key) {
        // Example: for key Foo and app version string V the lookup order is Foo_V, Foo, then the
        // default for Foo; a null value at any level falls through to the next.
        String keyWithVersion = String.format("%s_%s", key, AndroidUtils.getAppVersion().toString());

        synchronized (this.configMap) {
            Object versionObject = this.configMap.get(keyWithVersion);
            if (versionObject != null) {
                return versionObject;
            }

            Object object = this.configMap.get(key);
            if (object != null) {
                return object;
            }

            return this.defaultValues.get(key);
        }
    }

    public Map<String, Object> getMap(String key, MapMerger merger) {
        String keyWithVersion = String.format("%s_%s", key, AndroidUtils.getAppVersion().toString());

        synchronized (this.configMap) {
            Object versionObject = this.configMap.get(keyWithVersion);
            Object object = this.configMap.get(key);
            Object defaultObject = this.defaultValues.get(key);

            List<Object> objects = new ArrayList<>();
            if (versionObject != null) {
                objects.add(versionObject);
            }

            if (object != null) {
                objects.add(object);
            }

            if (defaultObject != null) {
                objects.add(defaultObject);
            }

            // With two or more maps the merger receives them most specific first (versioned,
            // plain, default); with exactly one it is returned as is, and with none the result is
            // null.
            if (objects.size() > 1) {
                return merger.merge((List<Map>)(List)objects);
            } else if (objects.size() == 0) {
                return null;
            } else {
                return (Map<String, Object>)objects.get(0);
            }
        }
    }

    public String getString(String key) {
        Object value = this.getObject(key);

        if (value instanceof  String) {
            return (String)value;
        }

        this.logger.error("Tried to get key '{}' as String, but value is {}", key, value);

        return null;
    }

    public int getInteger(String key) {
        Object value = this.getObject(key);

        // Any Number is accepted and truncated, e.g. 2.9 becomes 2.
        if (value instanceof Number) {
            return ((Number)value).intValue();
        }

        this.logger.error("Tried to get key '{}' as Integer, but value is {}", key, value);

        return 0;
    }

    public float getFloat(String key) {
        Object value = this.getObject(key);

        if (value instanceof Number) {
            return ((Number)value).floatValue();
        }

        this.logger.error("Tried to get key '{}' as Float, but value is {}", key, value);

        return 0.0f;
    }

    public boolean getBoolean(String key) {
        Object value = this.getObject(key);

        if (value instanceof Boolean) {
            return (Boolean)value;
        }

        this.logger.error("Tried to get key '{}' as Boolean, but value is {}", key, value);

        return false;
    }

    /**
     * Defaults count, so a key with only a registered default is reported present.
     */
    public boolean hasKey(String key) {
        Object value = this.getObject(key);

        if (value != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Debug values go into configMap rather than defaults, so they outrank defaults but not a
     * versioned key, and are ignored outside debug builds.
     */
    public void registerDebugValue(String key, Object value) {
        if (AndroidUtils.isDebugBuild()) {
            this.configMap.put(key, value);
        }
    }

    public void registerDefaultValue(String key, Object value) {
        this.defaultValues.put(key, value);
    }
}
