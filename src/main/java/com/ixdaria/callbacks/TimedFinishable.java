/*
 * Finishable that finishes itself after a delay. Timing comes from one scheduler thread shared by
 * all instances, so callbacks queued before the delay ends run on that thread.
 */
package com.ixdaria.callbacks;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimedFinishable extends AbstractFinishable {
    private static final ScheduledExecutorService ScheduledExecutorService = Executors.newScheduledThreadPool(1);

    public TimedFinishable(final float delaySeconds) {
        // The delay becomes whole milliseconds by truncation: 1.5 seconds gives 1500 ms and 0.0004
        // gives 0.
        ScheduledExecutorService.schedule(new Runnable() {
            @Override
            public void run() {
                TimedFinishable.this.finished();
            }
        }, (long)(delaySeconds*1000), TimeUnit.MILLISECONDS);
    }
}
