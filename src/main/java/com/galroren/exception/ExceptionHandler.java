package com.galroren.exception;

/**
 * Receives exceptions that were caught and are not thrown on.
 */
public interface ExceptionHandler {

    void handleException(Throwable throwable);
}
