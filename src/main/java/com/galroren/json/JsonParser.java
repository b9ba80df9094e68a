/*
 * Turns JSON text into the tree types of this package with a single-pass recursive descent. parse
 * creates a parser over the text, and readValue looks at the current character to pick readObject,
 * readArray, readString, readNumber or a literal. Each of these advances the one shared position.
 * Objects and arrays call readValue again for their members. Every failure is thrown through
 * error, which adds the position and a short piece of the text that follows it.
 */
package com.galroren.json;

import java.math.BigDecimal;

/**
 * Reads JSON text (RFC 8259) into JsonObject, JsonArray, String, Boolean, null and numbers.
 * Strings and keys may also be single-quoted, as org.json reads them.
 * Whole numbers become Integer when they fit an int, Long when they fit a long, and Double
 * otherwise; numbers with a fraction or an exponent become Double.
 */
class JsonParser {

    private final String text;

    /**
     * Index of the next unread character. It only moves forward, except for a one-step backup just
     * before an error, so that the error points at the offending character.
     */
    private int position;

    private JsonParser(String text) {
        this.text = text;
        this.position = 0;
    }

    /**
     * Parses text that holds exactly one JSON value, with optional whitespace around it.
     */
    static Object parse(String text) {
        if (text == null) {
            throw new JsonException("JSON text is null");
        }

        JsonParser parser = new JsonParser(text);

        // A byte order mark left at the start of a decoded file is skipped.
        if (text.startsWith("\uFEFF")) {
            // The mark is skipped by position only, so error positions still count it as character
            // 0.
            parser.position = 1;
        }

        parser.skipWhitespace();
        Object value = parser.readValue();
        parser.skipWhitespace();

        // This rejects input such as "1 2" or "{} x", where a whole value is followed by more
        // text.
        if (parser.position < text.length()) {
            throw parser.error("Unexpected text after the JSON value");
        }

        return value;
    }

    private Object readValue() {
        if (position >= text.length()) {
            throw error("Unexpected end of JSON text");
        }

        char c = text.charAt(position);

        if (c == '{') {
            return readObject();
        } else if (c == '[') {
            return readArray();
        } else if ((c == '"') || (c == '\'')) {
            return readString();
        } else if ((c == '-') || ((c >= '0') && (c <= '9'))) {
            return readNumber();
        } else if (text.startsWith("true", position)) {
            position += 4;
            return Boolean.TRUE;
        } else if (text.startsWith("false", position)) {
            position += 5;
            return Boolean.FALSE;
        } else if (text.startsWith("null", position)) {
            position += 4;
            return null;
        }

        throw error("Unexpected character '" + c + "'");
    }

    private JsonObject readObject() {
        JsonObject object = new JsonObject();

        // skips '{'
        position++;
        skipWhitespace();

        // Only an immediately closing brace gives an empty object; a trailing comma, as in
        // {"a":1,}, reaches the key check and fails there.
        if (peek() == '}') {
            position++;
            return object;
        }

        while (true) {
            skipWhitespace();

            if ((peek() != '"') && (peek() != '\'')) {
                throw error("Expected a string key");
            }

            String key = readString();

            skipWhitespace();
            expect(':');
            skipWhitespace();

            // A repeated key overwrites the earlier value, so the last value wins while the key
            // keeps its first place in the order.
            object.put(key, readValue());

            skipWhitespace();

            char c = next();
            if (c == '}') {
                return object;
            } else if (c != ',') {
                // The character was already consumed by next, so stepping back makes the error
                // snippet start at it.
                position--;
                throw error("Expected ',' or '}'");
            }
        }
    }

    private JsonArray readArray() {
        JsonArray array = new JsonArray();

        // skips '['
        position++;
        skipWhitespace();

        if (peek() == ']') {
            position++;
            return array;
        }

        while (true) {
            skipWhitespace();

            // In [1,] the ']' after the comma reaches readValue and fails as an unexpected
            // character.
            array.add(readValue());

            skipWhitespace();

            char c = next();
            if (c == ']') {
                return array;
            } else if (c != ',') {
                position--;
                throw error("Expected ',' or ']'");
            }
        }
    }

    private String readString() {
        // skips the opening quote; a string opened with ' ends with '
        char quote = next();

        StringBuilder sb = new StringBuilder();

        while (true) {
            char c = next();

            if (c == quote) {
                return sb.toString();
            } else if (c == '\\') {
                char escaped = next();

                switch (escaped) {
                    case '"':
                        sb.append('"');
                        break;
                    case '\\':
                        sb.append('\\');
                        break;
                    case '/':
                        sb.append('/');
                        break;
                    case 'b':
                        sb.append('\b');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'u':
                        if (position + 4 > text.length()) {
                            throw error("Incomplete \\u escape");
                        }

                        try {
                            sb.append((char)Integer.parseInt(text.substring(position, position + 4), 16));
                        } catch (NumberFormatException e) {
                            throw error("Invalid \\u escape");
                        }

                        position += 4;
                        break;
                    default:
                        position--;
                        throw error("Invalid escape '\\" + escaped + "'");
                }
            } else if (c < 0x20) {
                position--;
                throw error("Unescaped control character in string");
            } else {
                sb.append(c);
            }
        }
    }

    private Number readNumber() {
        int start = position;

        if (peek() == '-') {
            position++;
        }

        // A leading 0 is taken alone, so "012" reads 0 and then fails on '1'.
        if (peek() == '0') {
            position++;
        } else if (isDigit(peek())) {
            skipDigits();
        } else {
            throw error("Invalid number");
        }

        boolean integral = true;

        if (peek() == '.') {
            integral = false;
            position++;

            if (!isDigit(peek())) {
                throw error("Invalid number: no digit after '.'");
            }

            skipDigits();
        }

        if ((peek() == 'e') || (peek() == 'E')) {
            integral = false;
            position++;

            if ((peek() == '+') || (peek() == '-')) {
                position++;
            }

            if (!isDigit(peek())) {
                throw error("Invalid number: no digit in exponent");
            }

            skipDigits();
        }

        String number = text.substring(start, position);

        if (integral) {
            try {
                // "42" gives Integer 42, "2147483648" gives a Long, and "9223372036854775808"
                // overflows a long and falls through to the Double branch below.
                long value = Long.parseLong(number);

                if ((value >= Integer.MIN_VALUE) && (value <= Integer.MAX_VALUE)) {
                    return Integer.valueOf((int)value);
                }

                return Long.valueOf(value);
            } catch (NumberFormatException e) {
                // too large for a long
                return Double.valueOf(new BigDecimal(number).doubleValue());
            }
        }

        // Any fraction or exponent gives a Double, so "1e2" gives 100.0 even though its value is
        // whole.
        return Double.valueOf(number);
    }

    private void skipDigits() {
        while (isDigit(peek())) {
            position++;
        }
    }

    private static boolean isDigit(char c) {
        return (c >= '0') && (c <= '9');
    }

    private void skipWhitespace() {
        while (position < text.length()) {
            char c = text.charAt(position);

            if ((c != ' ') && (c != '\t') && (c != '\n') && (c != '\r')) {
                return;
            }

            position++;
        }
    }

    /**
     * Returns the current character without consuming it, or 0 at the end of the text.
     */
    private char peek() {
        // The 0 returned at the end matches no quote, digit or bracket test, so callers need no
        // separate check for the end of the text.
        return (position < text.length()) ? text.charAt(position) : 0;
    }

    private char next() {
        if (position >= text.length()) {
            throw error("Unexpected end of JSON text");
        }

        return text.charAt(position++);
    }

    private void expect(char expected) {
        if (peek() != expected) {
            throw error("Expected '" + expected + "'");
        }

        position++;
    }

    private JsonException error(String message) {
        // The snippet is at most 20 characters, and it is empty when the error occurs at the end
        // of the text.
        int snippetEnd = Math.min(text.length(), position + 20);

        return new JsonException(message + " at position " + position + " near \"" + text.substring(position, snippetEnd) + "\"");
    }
}
