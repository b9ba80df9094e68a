package com.galroren.util;

/**
 * Implemented by components that receive a TimeSource through a setter.
 */
public interface TimeSourceAware {

    void setTimeSource(TimeSource timeSource);
}
