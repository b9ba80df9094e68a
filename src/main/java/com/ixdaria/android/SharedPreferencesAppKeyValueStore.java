package com.ixdaria.android;

import android.content.SharedPreferences;

import com.ixdaria.json.JsonSerializer;
import com.galroren.factory.KeyedObjectFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AppKeyValueStore over a SharedPreferences file. Booleans, ints, longs, floats and strings are
 * stored as the SharedPreferences values of the same type, so the preference screens that share
 * the default file read and write the same entries. Objects are stored as the JSON string of
 * JsonSerializer; the object factories added with addObjectFactory create the stored types again.
 * Writes are committed at once, so a value written just before the process dies (CrashReporter)
 * is kept.
 */
public class SharedPreferencesAppKeyValueStore implements AppKeyValueStore {
    private static final Logger logger = LoggerFactory.getLogger("SharedPreferencesAppKeyValueStore");

    private SharedPreferences sharedPreferences;

    /**
     * Asked in the order they were added; the first non-null object wins.
     */
    private final List<KeyedObjectFactory> objectFactories = new CopyOnWriteArrayList<KeyedObjectFactory>();

    private final JsonSerializer jsonSerializer = new JsonSerializer();

    public SharedPreferencesAppKeyValueStore() {
        // Never null, because JsonUnarchiver asks the factory before its own DateWrapper fallback.
        jsonSerializer.setObjectFactory(new KeyedObjectFactory() {
            @Override
            public <T> T createObject(String key) {
                for (KeyedObjectFactory objectFactory : objectFactories) {
                    T object = objectFactory.createObject(key);
                    if (object != null) {
                        return object;
                    }
                }

                return null;
            }
        });
    }

    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public void addObjectFactory(KeyedObjectFactory objectFactory) {
        objectFactories.add(objectFactory);
    }

    @Override
    public void setBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).commit();
    }

    @Override
    public void setInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).commit();
    }

    @Override
    public void setLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).commit();
    }

    @Override
    public void setFloat(String key, float value) {
        sharedPreferences.edit().putFloat(key, value).commit();
    }

    /**
     * A null value removes the key, so getString returns null for it again.
     */
    @Override
    public void setString(String key, String value) {
        if (value == null) {
            removeKey(key);
        } else {
            sharedPreferences.edit().putString(key, value).commit();
        }
    }

    /**
     * A null value removes the key.
     */
    @Override
    public void setObject(String key, Object value) {
        if (value == null) {
            removeKey(key);
        } else {
            sharedPreferences.edit().putString(key, jsonSerializer.serialize(value)).commit();
        }
    }

    @Override
    public boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    @Override
    public int getInt(String key) {
        return sharedPreferences.getInt(key, 0);
    }

    @Override
    public long getLong(String key) {
        return sharedPreferences.getLong(key, 0L);
    }

    @Override
    public float getFloat(String key) {
        return sharedPreferences.getFloat(key, 0.0f);
    }

    @Override
    public String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    /**
     * A missing key gives null. A stored value that can't be read back is logged and gives null
     * too, so the caller starts over as if nothing had been stored.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getObject(String key) {
        String json = sharedPreferences.getString(key, null);
        if (json == null) {
            return null;
        }

        try {
            return (T)jsonSerializer.deserialize(json);
        } catch (RuntimeException e) {
            logger.error("Unable to read the object stored under '{}'", key, e);
            return null;
        }
    }

    @Override
    public void removeKey(String key) {
        sharedPreferences.edit().remove(key).commit();
    }
}
