package com.galroren.json;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Value conversion and JSON writing shared by JsonObject and JsonArray.
 */
class JsonValues {

    private JsonValues() {
    }

    /**
     * Converts a value for storage: Map becomes JsonObject and Collection or array becomes
     * JsonArray, deeply; an enum becomes its name and a Character a String. JsonObject,
     * JsonArray, String, Number, Boolean and null are kept. Any other object is stored as its
     * toString().
     */
    static Object wrap(Object value) {
        if ((value == null) || (value instanceof JsonObject) || (value instanceof JsonArray) || (value instanceof String) || (value instanceof Boolean)) {
            return value;
        } else if (value instanceof Number) {
            if (((value instanceof Double) && !Double.isFinite((Double)value)) || ((value instanceof Float) && !Float.isFinite((Float)value))) {
                throw new JsonException("JSON does not allow non-finite numbers: " + value);
            }

            return value;
        } else if (value instanceof Map) {
            return new JsonObject((Map<?, ?>)value);
        } else if (value instanceof Collection) {
            JsonArray array = new JsonArray();

            for (Object item : (Collection<?>)value) {
                array.add(item);
            }

            return array;
        } else if (value.getClass().isArray()) {
            JsonArray array = new JsonArray();

            for (int i = 0; i < Array.getLength(value); i++) {
                array.add(Array.get(value, i));
            }

            return array;
        } else if (value instanceof Enum) {
            return ((Enum<?>)value).name();
        }

        return value.toString();
    }

    /**
     * Converts a stored value to plain Java: JsonObject becomes Map and JsonArray becomes List,
     * deeply. Whole numbers become Integer when they fit an int and Long otherwise, and a Float
     * becomes a Double, so a number reads back with the same type after a round trip through
     * JSON text.
     */
    static Object unwrap(Object value) {
        if (value instanceof JsonObject) {
            return ((JsonObject)value).toMap();
        } else if (value instanceof JsonArray) {
            return ((JsonArray)value).toList();
        } else if ((value instanceof Integer) || (value instanceof Short) || (value instanceof Byte)) {
            return Integer.valueOf(((Number)value).intValue());
        } else if (value instanceof Long) {
            long l = (Long)value;

            if ((l >= Integer.MIN_VALUE) && (l <= Integer.MAX_VALUE)) {
                return Integer.valueOf((int)l);
            }

            return value;
        } else if (value instanceof BigInteger) {
            BigInteger b = (BigInteger)value;

            if (b.bitLength() < 32) {
                return Integer.valueOf(b.intValue());
            } else if (b.bitLength() < 64) {
                return Long.valueOf(b.longValue());
            }

            return Double.valueOf(b.doubleValue());
        } else if (value instanceof Float) {
            return Double.valueOf(((Float)value).doubleValue());
        }

        return value;
    }

    static Map<String, Object> toMap(Map<String, Object> values) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();

        for (Map.Entry<String, Object> entry : values.entrySet()) {
            map.put(entry.getKey(), unwrap(entry.getValue()));
        }

        return map;
    }

    static List<Object> toList(List<Object> values) {
        List<Object> list = new ArrayList<Object>(values.size());

        for (Object value : values) {
            list.add(unwrap(value));
        }

        return list;
    }

    /**
     * Writes a stored value as JSON text. With a null indent the text is compact; otherwise each
     * member and element goes on its own line, indented by indent once per level.
     */
    static void write(Object value, StringBuilder sb, String indent, int level) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String) {
            writeString((String)value, sb);
        } else if ((value instanceof Number) || (value instanceof Boolean)) {
            sb.append(value.toString());
        } else if (value instanceof JsonObject) {
            writeObject(((JsonObject)value).entrySet().iterator(), sb, indent, level);
        } else if (value instanceof JsonArray) {
            writeArray(((JsonArray)value).values(), sb, indent, level);
        } else {
            writeString(value.toString(), sb);
        }
    }

    private static void writeObject(Iterator<Map.Entry<String, Object>> entries, StringBuilder sb, String indent, int level) {
        if (!entries.hasNext()) {
            sb.append("{}");
            return;
        }

        sb.append('{');

        while (entries.hasNext()) {
            Map.Entry<String, Object> entry = entries.next();

            newLine(sb, indent, level + 1);
            writeString(entry.getKey(), sb);
            sb.append((indent != null) ? ": " : ":");
            write(entry.getValue(), sb, indent, level + 1);

            if (entries.hasNext()) {
                sb.append(',');
            }
        }

        newLine(sb, indent, level);
        sb.append('}');
    }

    private static void writeArray(List<Object> values, StringBuilder sb, String indent, int level) {
        if (values.isEmpty()) {
            sb.append("[]");
            return;
        }

        sb.append('[');

        for (int i = 0; i < values.size(); i++) {
            newLine(sb, indent, level + 1);
            write(values.get(i), sb, indent, level + 1);

            if (i < values.size() - 1) {
                sb.append(',');
            }
        }

        newLine(sb, indent, level);
        sb.append(']');
    }

    private static void newLine(StringBuilder sb, String indent, int level) {
        if (indent == null) {
            return;
        }

        sb.append('\n');

        for (int i = 0; i < level; i++) {
            sb.append(indent);
        }
    }

    private static void writeString(String text, StringBuilder sb) {
        sb.append('"');

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    // Line and paragraph separators are escaped too, so the text is also valid
                    // inside JavaScript.
                    if ((c < 0x20) || (c == '\u2028') || (c == '\u2029')) {
                        sb.append(String.format("\\u%04x", (int)c));
                    } else {
                        sb.append(c);
                    }
            }
        }

        sb.append('"');
    }
}
