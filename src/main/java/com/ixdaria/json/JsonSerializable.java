package com.ixdaria.json;

/**
 * Implemented by classes that JsonArchiver encodes and JsonUnarchiver decodes through a JSON proxy object.
 */
public interface JsonSerializable {
    
    /**
     * Stored in the archive without further encoding.
     */
    Object toJsonProxy();

    /**
     * Receives the proxy as parsed from JSON, not decoded.
     */
    void initializeWithJsonProxy(Object jsonObject);
}
