package com.galroren.factory;

/**
 * Creates objects by a string key, such as a type name read from an archive.
 */
public interface KeyedObjectFactory {

    /**
     * Returns a new object for key, or null when the key is unknown.
     */
    <T> T createObject(String key);
}
