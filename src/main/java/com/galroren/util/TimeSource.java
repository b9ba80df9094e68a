package com.galroren.util;

/**
 * A source of the current time in milliseconds. Implementations decide the epoch, so values are
 * only comparable with values from the same source.
 */
public interface TimeSource {

    long getCurrentTime();
}
