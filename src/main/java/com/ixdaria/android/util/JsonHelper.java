package com.ixdaria.android.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts org.json values to plain Java collections.
 */
public final class JsonHelper {

    private JsonHelper() {
    }

    /**
     * Nested objects become Maps and arrays Lists, deeply; JSONObject.NULL becomes null. Other
     * values (strings, numbers, booleans) are kept as they are.
     */
    public static Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJavaValue(jsonObject.get(key)));
        }

        return map;
    }

    private static List<Object> toList(JSONArray jsonArray) throws JSONException {
        List<Object> list = new ArrayList<>(jsonArray.length());

        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(toJavaValue(jsonArray.get(i)));
        }

        return list;
    }

    private static Object toJavaValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject)value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray)value);
        } else if (value == JSONObject.NULL) {
            return null;
        }

        return value;
    }
}
