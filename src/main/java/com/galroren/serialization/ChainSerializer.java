/*
 * Passes a value through an ordered list of serializers: serialize applies them first to last,
 * each taking the previous output, and deserialize applies their deserialize methods last to
 * first. setSerializers must be called before either method, since the list starts null.
 */
package com.galroren.serialization;

import java.util.List;

public class ChainSerializer<FromType, ToType> implements Serializer<FromType, ToType> {

    private List<Serializer> serializers;

    @Override
    public ToType serialize(FromType object) {
        Object value = object;

        for (int i = 0; i < serializers.size(); i++) {
            Serializer serializer = serializers.get(i);

            value = serializer.serialize(value);
        }

        return (ToType)value;
    }

    @Override
    public FromType deserialize(ToType object) {
        Object value = object;

        for (int i = serializers.size() - 1; i >= 0; i--) {
            Serializer serializer = serializers.get(i);

            value = serializer.deserialize(value);
        }

        return (FromType)value;
    }

    public void setSerializers(List<Serializer> serializers) {
        this.serializers = serializers;
    }
}
