package com.ixdaria.android.util;

import android.app.Activity;

import com.ixdaria.dependencies.DependencyInjector;

/**
 * Static access to the activity in the foreground, as AstarActivityMonitor keeps it under
 * "CurrentActivity".
 */
public final class AndroidActivityTracker {

    private AndroidActivityTracker() {
    }

    /**
     * The resumed activity, or null between an activity's pause and the next one's resume.
     */
    public static Activity currentForeground() {
        return DependencyInjector.getObjectWithGlobalId("CurrentActivity");
    }
}
