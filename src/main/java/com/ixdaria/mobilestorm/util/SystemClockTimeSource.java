/*
 * Supplies time from SystemClock.uptimeMillis: milliseconds since boot, excluding deep sleep.
 */
package com.ixdaria.mobilestorm.util;

import android.os.SystemClock;

import com.galroren.util.TimeSource;

public class SystemClockTimeSource implements TimeSource {

    @Override
    public long getCurrentTime() {
        return SystemClock.uptimeMillis();
    }
}
