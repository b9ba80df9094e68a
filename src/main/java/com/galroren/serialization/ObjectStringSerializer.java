/*
 * Turns an object into text by Java object serialization followed by Base64 encoding, and reverses
 * both steps to read it back.
 */
package com.galroren.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class ObjectStringSerializer<T> implements Serializer<T, String> {

    @Override
    public String serialize(T object) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            ObjectOutputStream oos = new ObjectOutputStream(output);

            oos.writeObject(object);
            // Flush so buffered data reaches the byte array before toByteArray reads it.
            oos.flush();

            return new String(Base64.encodeBase64(output.toByteArray()));
        } catch(IOException e) {
            // IOException, for example NotSerializableException from a non-serializable object, is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public T deserialize(String value) {
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(Base64.decodeBase64(value.getBytes(StandardCharsets.UTF_8)));

            ObjectInputStream ois = new ObjectInputStream(input);

            return (T)ois.readObject();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
}
