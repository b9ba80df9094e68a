/*
 * Encodes a value as a type prefix, a colon and a text body, so deserialize can pick the matching
 * decoder from the prefix alone. The constructor registers JSON objects, strings, dates, ints,
 * longs and booleans in three maps, keyed by class and by prefix. Any other class goes through the
 * Base64 Java-serialization fallback under the prefix obj. For example, Integer 42 becomes int:42
 * and decodes back through Integer.parseInt.
 */
package com.galroren.serialization;

import com.galroren.json.JsonObject;
import com.galroren.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SpecializingObjectStringSerializer<T> implements Serializer<T, String> {

    private static final String DateFormat = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final String FallbackObjectPrefix = "obj";

    private ObjectStringSerializer<T> fallbackSerializer;

    private HashMap<Class<?>, Serializer<T, String>> specializingSerializersByType;

    private HashMap<String, Serializer<T, String>> specializingSerializersByPrefix;

    private HashMap<Class<?>, String> specializingPrefixesByType;

    public SpecializingObjectStringSerializer() {
        Object[] jsonMeta = new Object[]{new FunctionsStringSerializer<>(JsonObject::toString, (value) -> new JsonObject(value)), JsonObject.class, "json"};

        // Strings pass through unchanged; the body may itself contain colons because deserialize
        // splits only at the first one.
        FunctionsStringSerializer<String> stringSerializer = new FunctionsStringSerializer<>((object) -> object.toString(), (value) -> value.toString());
        // Dates are formatted and parsed with the same millisecond pattern, so deserialize reads
        // the form serialize writes.
        FunctionsStringSerializer<Date> dateSerializer = new FunctionsStringSerializer<>((object) -> DateUtil.format(DateFormat, object), (value) -> DateUtil.parse(DateFormat, value));
        FunctionsStringSerializer<Integer> intSerializer = new FunctionsStringSerializer<>((object) -> object.toString(), (value) -> Integer.parseInt(value));
        FunctionsStringSerializer<Long> longSerializer = new FunctionsStringSerializer<>((object) -> object.toString(), (value) -> Long.parseLong(value));
        FunctionsStringSerializer<Boolean> boolSerializer = new FunctionsStringSerializer<>((object) -> object.toString(), (value) -> Boolean.parseBoolean(value));

        fallbackSerializer = new ObjectStringSerializer<>();

        // Each row is serializer, class, prefix in that order; the loop below unpacks rows by
        // position.
        ArrayList<Object[]> metaSerializer = new ArrayList<>();
        metaSerializer.add(jsonMeta);
        metaSerializer.add(new Object[]{stringSerializer, String.class, "str"});
        metaSerializer.add(new Object[]{dateSerializer, Date.class, "date"});
        metaSerializer.add(new Object[]{intSerializer, Integer.class, "int"});
        metaSerializer.add(new Object[]{longSerializer, Long.class, "long"});
        metaSerializer.add(new Object[]{boolSerializer, Boolean.class, "bool"});

        specializingSerializersByType = new HashMap<>();
        specializingSerializersByPrefix = new HashMap<>();
        specializingPrefixesByType = new HashMap<>();

        for (Object[] meta : metaSerializer) {
            // Raw casts give every serializer the type T, so serialize relies on the exact-class
            // lookup to pair each value with its own serializer.
            Serializer<T, String> serializer = (Serializer)meta[0];
            Class type = (Class)meta[1];
            String prefix = (String)meta[2];

            // A repeated prefix or class here would replace the earlier entry without error.
            specializingSerializersByPrefix.put(prefix, serializer);
            specializingSerializersByType.put(type, serializer);
            specializingPrefixesByType.put(type, prefix);
        }
    }

    @Override
    public String serialize(T object) {
        // Lookup is by exact runtime class, so a subclass of a registered type, such as
        // java.sql.Timestamp for Date, takes the obj path; a null object throws
        // NullPointerException.
        if (specializingSerializersByType.containsKey(object.getClass())) {
            String prefix = specializingPrefixesByType.get(object.getClass());
            Serializer<T, String> ser = specializingSerializersByType.get(object.getClass());
            return prefix + ":" + ser.serialize(object);
        }

        return FallbackObjectPrefix + ":" + fallbackSerializer.serialize(object);
    }

    @Override
    public T deserialize(String value) {
        // Splits at the first colon: str:a:b gives prefix str and body a:b. Without a colon,
        // indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        String prefix = value.substring(0, value.indexOf(':'));
        String v = value.substring(value.indexOf(':') + 1);

        if (specializingSerializersByPrefix.containsKey(prefix)) {
            return specializingSerializersByPrefix.get(prefix).deserialize(v);
        }

        // obj is not in the prefix map, so fallback output is recognized only by this check.
        if (FallbackObjectPrefix.equals(prefix)) {
            return fallbackSerializer.deserialize(v);
        }

        throw new RuntimeException("Failure deserializing content: " + value);
    }
}
