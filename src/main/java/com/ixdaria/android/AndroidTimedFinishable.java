/*
 * A Finishable that calls finished() on the main thread after a given number of seconds.
 */
package com.ixdaria.android;

import android.os.Handler;
import android.os.Looper;

import com.ixdaria.callbacks.AbstractFinishable;
import com.ixdaria.callbacks.Finishable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * OS-backed timed finishable
 */
public class AndroidTimedFinishable extends AbstractFinishable {
    private static final ScheduledExecutorService ScheduledExecutorService = Executors.newScheduledThreadPool(1);

    public AndroidTimedFinishable(float time) {
        // The Handler is bound to the main looper, so finished runs on the main thread whatever
        // thread creates this. Seconds are converted to milliseconds with truncation; for example,
        // 1.5 becomes 1500.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AndroidTimedFinishable.this.finished();
            }
        }, (long)(time * 1000));
    }

    /**
     * A factory that gives the same result as calling the constructor.
     */
    public static Finishable withTime(float time) {
        return new AndroidTimedFinishable(time);
    }
}
