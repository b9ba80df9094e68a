/*
 * Reads and writes typed values under string keys, so that Codable objects can save and restore
 * their fields through one interface.
 */
package com.ixdaria.coding;

public interface Coder {
    /**
     * Reports whether a value is stored under the key.
     */
    boolean containsKey(String key);

    boolean decodeBoolean(String key);
    double decodeDouble(String key);
    <T extends Enum<T>> T decodeEnum(String key, Class<T> klass);
    float decodeFloat(String key);
    int decodeInt(String key);
    long decodeLong(String key);
    <T> T decodeObject(String key);

    void encodeBoolean(String key, boolean aBool);
    void encodeDouble(String key, double aDouble);
    void encodeEnum(String key, Enum<?> anEnum);
    void encodeFloat(String key, float aFloat);
    void encodeInt(String key, int anInt);
    void encodeLong(String key, long anInt);
    void encodeObject(String key, Object anObject);
}
