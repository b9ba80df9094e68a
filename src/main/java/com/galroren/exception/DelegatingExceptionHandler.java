package com.galroren.exception;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each exception to every added handler, in the order they were added. A handler that
 * throws does not keep the others from being called.
 */
public class DelegatingExceptionHandler implements ExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger("DelegatingExceptionHandler");

    private final List<ExceptionHandler> exceptionHandlers;

    public DelegatingExceptionHandler() {
        this.exceptionHandlers = new CopyOnWriteArrayList<ExceptionHandler>();
    }

    @Override
    public void handleException(Throwable throwable) {
        for (ExceptionHandler exceptionHandler : exceptionHandlers) {
            try {
                exceptionHandler.handleException(throwable);
            } catch (Throwable t) {
                // A failing handler must not hide the exception from the others, nor throw into
                // the caller that is already handling an error.
                logger.error("Exception handler failed: {}", exceptionHandler, t);
            }
        }
    }

    public void addExceptionHandler(ExceptionHandler exceptionHandler) {
        exceptionHandlers.add(exceptionHandler);
    }
}
