package com.galroren.util;

/**
 * Wall-clock time: milliseconds since the Unix epoch, from System.currentTimeMillis().
 */
public class SystemTimeSource implements TimeSource {

    @Override
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
