/*
 * Typed key-value storage contract that other classes fetch from DependencyInjector under the id
 * "KeyValueStore"; AndroidUtils uses it for the stored device UUID and the CCPA opt-out flag.
 */
package com.ixdaria.android;

public interface AppKeyValueStore {
    public void setBoolean(String key, boolean value);
    public void setInt(String key, int value);
    public void setLong(String key, long value);
    public void setFloat(String key, float value);
    public void setString(String key, String value);
    public void setObject(String key, Object value);

    public boolean getBoolean(String key);
    public boolean getBoolean(String key, boolean defaultValue);
    public int getInt(String key);
    public long getLong(String key);
    public float getFloat(String key);
    public String getString(String key);
    <T> T getObject(String key);

    public void removeKey(String key);
}
