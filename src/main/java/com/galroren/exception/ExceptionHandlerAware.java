package com.galroren.exception;

/**
 * Implemented by components that receive an ExceptionHandler through a setter.
 */
public interface ExceptionHandlerAware {

    void setExceptionHandler(ExceptionHandler exceptionHandler);
}
