package com.ixdaria.android.util;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times named laps: lapStart then lapEnd records one lap, and each lap name keeps running
 * statistics of its laps. Thread-safe; a lap may end on another thread than it started.
 */
public final class DebugTimeLogger {
    private static final Logger logger = LoggerFactory.getLogger("DebugTimeLogger");

    private static final Map<String, Long> lapStartNanos = new HashMap<String, Long>();
    private static final Map<String, LapStats> lapStats = new HashMap<String, LapStats>();

    private DebugTimeLogger() {
    }

    /**
     * Starting a lap that is already running restarts it.
     */
    public static synchronized void lapStart(String lap) {
        lapStartNanos.put(lap, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Ends the running lap and adds it to the lap's statistics. Ending a lap that was never started
     * is logged and ignored.
     */
    public static synchronized void lapEnd(String lap) {
        Long startNanos = lapStartNanos.remove(lap);
        if (startNanos == null) {
            logger.warn("lapEnd without lapStart: {}", lap);
            return;
        }

        double ms = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000.0;

        LapStats stats = lapStats.get(lap);
        if (stats == null) {
            stats = new LapStats();
            lapStats.put(lap, stats);
        }
        stats.add(ms);

        logger.debug("{}: {} ms", lap, String.format(Locale.US, "%.1f", ms));
    }

    /**
     * A copy of the lap's statistics, or null if no lap of that name has ended yet.
     */
    public static synchronized LapStats getLapStats(String lap) {
        LapStats stats = lapStats.get(lap);
        return stats == null ? null : stats.copy();
    }

    /**
     * Count, last, average, minimum and maximum of a lap's times, in milliseconds.
     */
    public static final class LapStats {
        private int count;
        private double lastMs;
        private double totalMs;
        private double minMs;
        private double maxMs;

        private void add(double ms) {
            minMs = (count == 0) ? ms : Math.min(minMs, ms);
            maxMs = (count == 0) ? ms : Math.max(maxMs, ms);
            lastMs = ms;
            totalMs += ms;
            count++;
        }

        private LapStats copy() {
            LapStats copy = new LapStats();
            copy.count = count;
            copy.lastMs = lastMs;
            copy.totalMs = totalMs;
            copy.minMs = minMs;
            copy.maxMs = maxMs;
            return copy;
        }

        /**
         * One line for the HUD, e.g. "12.3 ms  avg 10.1  min 8.0  max 15.2  n=5".
         */
        public String toHudString() {
            return String.format(Locale.US, "%.1f ms  avg %.1f  min %.1f  max %.1f  n=%d",
                    lastMs, totalMs / count, minMs, maxMs, count);
        }
    }
}
