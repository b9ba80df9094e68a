package com.galroren.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each exception with its stack trace at error level.
 */
public class LoggingExceptionHandler implements ExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger("LoggingExceptionHandler");

    @Override
    public void handleException(Throwable throwable) {
        logger.error("Handled exception: {}", String.valueOf(throwable), throwable);
    }
}
