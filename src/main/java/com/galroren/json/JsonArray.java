package com.galroren.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array of String, Number, Boolean, null, JsonObject or JsonArray values. Maps,
 * collections and arrays that are added are converted to JsonObject and JsonArray.
 */
public class JsonArray {

    private final List<Object> values;

    public JsonArray() {
        this.values = new ArrayList<Object>();
    }

    /**
     * Parses JSON text that must hold an array.
     */
    public JsonArray(String json) {
        Object value = JsonParser.parse(json);

        if (!(value instanceof JsonArray)) {
            throw new JsonException("JSON text is not an array: " + ((json.length() > 100) ? json.substring(0, 100) + "..." : json));
        }

        this.values = ((JsonArray)value).values;
    }

    /**
     * Appends value and returns this array.
     */
    public JsonArray add(Object value) {
        values.add(JsonValues.wrap(value));

        return this;
    }

    public Object get(int index) {
        checkIndex(index);

        return values.get(index);
    }

    public JsonObject getJsonObject(int index) {
        Object value = get(index);

        if (value instanceof JsonObject) {
            return (JsonObject)value;
        }

        throw new JsonException("JSON array value at " + index + " is not an object");
    }

    /**
     * Returns a string value, or the text of a number or boolean. A null value gives null.
     */
    public String getString(int index) {
        Object value = get(index);

        if ((value == null) || (value instanceof String)) {
            return (String)value;
        } else if ((value instanceof Number) || (value instanceof Boolean)) {
            return value.toString();
        }

        throw new JsonException("JSON array value at " + index + " is not a string");
    }

    public int length() {
        return values.size();
    }

    public int size() {
        return values.size();
    }

    /**
     * True when the array holds a value equal to value, compared as stored (strings with
     * strings, JsonObject by identity).
     */
    public boolean contains(Object value) {
        return values.contains(value);
    }

    /**
     * Removes the value at index and returns it.
     */
    public Object removeByIndex(int index) {
        checkIndex(index);

        return values.remove(index);
    }

    /**
     * Copies the stored values (JsonObject and JsonArray are not converted) into an array, as
     * List.toArray does.
     */
    public <T> T[] toArray(T[] array) {
        return values.toArray(array);
    }

    /**
     * Returns a new list with every value converted deeply, as JsonObject.toMap does. The
     * element type is the caller's choice and is not checked, like an unchecked cast.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> toList() {
        return (List<T>)(List<?>)JsonValues.toList(values);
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

    List<Object> values() {
        return values;
    }

    private void checkIndex(int index) {
        if ((index < 0) || (index >= values.size())) {
            throw new JsonException("JSON array index " + index + " is out of range for length " + values.size());
        }
    }
}
