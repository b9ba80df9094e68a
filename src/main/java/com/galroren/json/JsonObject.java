package com.galroren.json;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A JSON object: string keys, in insertion order, mapped to String, Number, Boolean, null,
 * JsonObject or JsonArray values. Maps, collections and arrays that are put in are converted to
 * JsonObject and JsonArray. Getters convert where it makes sense (a numeric string for getInt,
 * a number for getString) and throw JsonException for a missing key or an unusable value.
 */
public class JsonObject {

    private final Map<String, Object> values;

    public JsonObject() {
        this.values = new LinkedHashMap<String, Object>();
    }

    /**
     * Parses JSON text that must hold an object.
     */
    public JsonObject(String json) {
        Object value = JsonParser.parse(json);

        if (!(value instanceof JsonObject)) {
            throw new JsonException("JSON text is not an object: " + abbreviate(json));
        }

        this.values = ((JsonObject)value).values;
    }

    /**
     * Copies map, converting nested maps, collections and arrays deeply. Keys are turned into
     * strings with String.valueOf.
     */
    public JsonObject(Map<?, ?> map) {
        this();

        for (Map.Entry<?, ?> entry : map.entrySet()) {
            put(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    /**
     * Sets key to value and returns this object, so calls can be chained. A null value is kept
     * and written as JSON null.
     */
    public JsonObject put(String key, Object value) {
        if (key == null) {
            throw new JsonException("JSON object keys cannot be null");
        }

        values.put(key, JsonValues.wrap(value));

        return this;
    }

    public Object get(String key) {
        if (!values.containsKey(key)) {
            throw new JsonException("JSON object has no key \"" + key + "\"");
        }

        return values.get(key);
    }

    /**
     * Returns the value of key, or null when there is none.
     */
    public Object opt(String key) {
        return values.get(key);
    }

    /**
     * Returns a string value, or the text of a number or boolean. A null value gives null.
     */
    public String getString(String key) {
        Object value = get(key);

        if ((value == null) || (value instanceof String)) {
            return (String)value;
        } else if ((value instanceof Number) || (value instanceof Boolean)) {
            return value.toString();
        }

        throw wrongType(key, "a string");
    }

    public int getInt(String key) {
        return toNumber(key, get(key)).intValue();
    }

    public long getLong(String key) {
        Object value = get(key);

        if (value instanceof String) {
            try {
                return Long.parseLong(((String)value).trim());
            } catch (NumberFormatException e) {
                // not a whole number; parsed as a double below
            }
        }

        return toNumber(key, value).longValue();
    }

    public double getDouble(String key) {
        return toNumber(key, get(key)).doubleValue();
    }

    /**
     * Returns a boolean value. The strings "true" and "false" (in any case) and the numbers 1
     * and 0 are accepted too.
     */
    public boolean getBoolean(String key) {
        Object value = get(key);

        if (value instanceof Boolean) {
            return (Boolean)value;
        } else if ((value instanceof String) && ("true".equalsIgnoreCase((String)value) || "false".equalsIgnoreCase((String)value))) {
            return Boolean.parseBoolean((String)value);
        } else if (value instanceof Number) {
            return ((Number)value).doubleValue() != 0;
        }

        throw wrongType(key, "a boolean");
    }

    public JsonObject getJsonObject(String key) {
        Object value = get(key);

        if (value instanceof JsonObject) {
            return (JsonObject)value;
        }

        throw wrongType(key, "an object");
    }

    public JsonArray getJsonArray(String key) {
        Object value = get(key);

        if (value instanceof JsonArray) {
            return (JsonArray)value;
        }

        throw wrongType(key, "an array");
    }

    /**
     * Returns the object value of key, or null when there is none or it is not an object.
     */
    public JsonObject optJsonObject(String key) {
        Object value = values.get(key);

        return (value instanceof JsonObject) ? (JsonObject)value : null;
    }

    /**
     * Returns the value of key as a string, or defaultValue when there is none or it is null.
     */
    public String optString(String key, String defaultValue) {
        Object value = values.get(key);

        return (value != null) ? value.toString() : defaultValue;
    }

    /**
     * Returns the value of key as a boolean, or defaultValue when there is none or it is not a
     * boolean.
     */
    public boolean optBoolean(String key, boolean defaultValue) {
        try {
            return (values.get(key) != null) ? getBoolean(key) : defaultValue;
        } catch (JsonException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the value of key as an int, or defaultValue when there is none or it is not a
     * number.
     */
    public int optInt(String key, int defaultValue) {
        try {
            return (values.get(key) != null) ? getInt(key) : defaultValue;
        } catch (JsonException e) {
            return defaultValue;
        }
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    /**
     * Removes key and returns its value, or null when there was none.
     */
    public Object remove(String key) {
        return values.remove(key);
    }

    /**
     * The keys in insertion order. The set is backed by this object.
     */
    public Set<String> keySet() {
        return values.keySet();
    }

    /**
     * A sorted copy of the keys.
     */
    public SortedSet<String> sortedKeySet() {
        return new TreeSet<String>(values.keySet());
    }

    /**
     * The entries in insertion order, with the stored values (JsonObject and JsonArray are not
     * converted). The set is backed by this object.
     */
    public Set<Map.Entry<String, Object>> entrySet() {
        return values.entrySet();
    }

    /**
     * Returns a new map with every value converted deeply: JsonObject to Map, JsonArray to List,
     * whole numbers to Integer when they fit an int and to Long otherwise, and Float to Double.
     * Numbers parsed from text are thus Integer, Long or Double.
     */
    public Map<String, Object> toMap() {
        return JsonValues.toMap(values);
    }

    /**
     * Returns a new map with each value as text: strings as they are, numbers and booleans as
     * their text, objects and arrays as compact JSON, and null as null.
     */
    public Map<String, String> toStringMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();

        for (Map.Entry<String, Object> entry : values.entrySet()) {
            map.put(entry.getKey(), (entry.getValue() != null) ? entry.getValue().toString() : null);
        }

        return map;
    }

    /**
     * Compact JSON text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        JsonValues.write(this, sb, null, 0);

        return sb.toString();
    }

    /**
     * JSON text with one member per line, indented by indentSpaces spaces per level.
     */
    public String toString(int indentSpaces) {
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < indentSpaces; i++) {
            indent.append(' ');
        }

        StringBuilder sb = new StringBuilder();

        JsonValues.write(this, sb, indent.toString(), 0);

        return sb.toString();
    }

    /**
     * JSON text with one member per line, indented by one tab per level.
     */
    public String toTabbedString() {
        StringBuilder sb = new StringBuilder();

        JsonValues.write(this, sb, "\t", 0);

        return sb.toString();
    }

    private Number toNumber(String key, Object value) {
        if (value instanceof Number) {
            return (Number)value;
        } else if (value instanceof String) {
            try {
                return Double.valueOf(((String)value).trim());
            } catch (NumberFormatException e) {
                // falls through to the type error
            }
        }

        throw wrongType(key, "a number");
    }

    private JsonException wrongType(String key, String expected) {
        return new JsonException("JSON value of \"" + key + "\" is not " + expected + ": " + abbreviate(String.valueOf(values.get(key))));
    }

    private static String abbreviate(String text) {
        return ((text != null) && (text.length() > 100)) ? text.substring(0, 100) + "..." : text;
    }
}
