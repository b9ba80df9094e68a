/*
 * Each direction is one conversion with the fixed UTF-8 charset, not the platform default, so both
 * ends agree on the encoding.
 */
package com.galroren.serialization;

import java.nio.charset.StandardCharsets;

/**
 * Converts between a string and its UTF-8 bytes.
 */
public class StringByteArraySerializer implements Serializer<String, byte[]> {

    @Override
    public byte[] serialize(String object) {
        return object.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String deserialize(byte[] object) {
        return new String(object, StandardCharsets.UTF_8);
    }
}
