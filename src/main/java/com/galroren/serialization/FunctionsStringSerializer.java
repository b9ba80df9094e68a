/*
 * Wraps two caller-supplied functions as a Serializer to String; serialize and deserialize each
 * just apply the matching function, adding no checks or conversions of their own.
 */
package com.galroren.serialization;

import java.util.function.Function;

public class FunctionsStringSerializer<T> implements Serializer<T, String> {

    private Function<T, String> serializationFunction;

    private Function<String, T> deserializationFunction;

    public FunctionsStringSerializer(Function<T, String> serializationFunction, Function<String, T> deserializationFunction) {
        this.serializationFunction = serializationFunction;
        this.deserializationFunction = deserializationFunction;
    }

    /**
     * Leaves both functions null, so the setters must supply them before use or the calls throw
     * NullPointerException.
     */
    public FunctionsStringSerializer() {

    }

    @Override
    public String serialize(T object) {
        return serializationFunction.apply(object);
    }

    @Override
    public T deserialize(String value) {
        return deserializationFunction.apply(value);
    }

    public void setSerializationFunction(Function<T, String> serializationFunction) {
        this.serializationFunction = serializationFunction;
    }

    public void setDeserializationFunction(Function<String, T> deserializationFunction) {
        this.deserializationFunction = deserializationFunction;
    }
}
