package com.galroren.json;

/**
 * Thrown for JSON text that cannot be parsed, and for values that are missing or of the wrong
 * type. It is unchecked.
 */
public class JsonException extends RuntimeException {

    public JsonException(String message) {
        super(message);
    }

    public JsonException(Throwable cause) {
        super(cause);
    }
}
