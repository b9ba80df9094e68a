/*
 * Drains the OpenGL ES error queue after every rendered frame, logging each code and counting how
 * often it occurs. Every 500th frame it sends one analytics event per code with its count, then
 * clears the counts. Other code can call getErrors directly, or
 * checkForErrorsAndThrowExceptionIfFound to turn pending errors into an exception; both add to the
 * same counts.
 */
package com.ixdaria.mobilestorm.util;

import android.opengl.GLES20;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenGLErrorTracker implements FrameObserver {

    private static final Logger logger = LoggerFactory.getLogger("OpenGLErrorTracker");

    private Analytics analytics;

    /**
     * Counts since the last report; each AtomicInteger serves as a mutable counter in a plain
     * HashMap.
     */
    private Map<Integer, AtomicInteger> errorCountsById;

    public OpenGLErrorTracker() {
        this.errorCountsById = new HashMap<Integer, AtomicInteger>();

        DependencyInjector.registerObject(this);
        DependencyInjector.registerObjectInList(this, "FrameObservers");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
    }

    public List<Integer> getErrors() {
        List<Integer> result = new ArrayList<Integer>();

        int errorCode;
        // glGetError returns one pending error per call and 0 when none are left, so the loop
        // repeats until 0 to clear them all; the final 0 is not recorded.
        do {
            errorCode = GLES20.glGetError();

            if (errorCode != 0) {
                result.add(errorCode);

                if (!this.errorCountsById.containsKey(errorCode)) {
                    this.errorCountsById.put(errorCode, new AtomicInteger(0));
                }

                this.errorCountsById.get(errorCode).getAndIncrement();

                logger.error("OpenGL Error: code={}", errorCode);
            }
        } while (errorCode != 0);

        return result;
    }

    public void checkForErrorsAndThrowExceptionIfFound() {
        List<Integer> openGLErrors = getErrors();
        if (!openGLErrors.isEmpty()) {
            throw new RuntimeException("OpenGL Errors: " + openGLErrors);
        }
    }

    @Override
    public void onFrameRendered(long frameNumber) {
        getErrors();

        // Frames 0, 500, 1000 and so on trigger a report; if the frame number skips such a value,
        // counts wait for the next multiple.
        if (frameNumber % 500 == 0) {
            if (!this.errorCountsById.isEmpty()) {
                for(final Map.Entry<Integer, AtomicInteger> entry : this.errorCountsById.entrySet()) {
                    // Example: a code seen three times since the last report sends errorId as that
                    // code in decimal and count "3", both as strings.
                    this.analytics.trackEvent("GLError", new HashMap<String, Object>() {{
                        put("errorId", Integer.toString(entry.getKey()));
                        put("count", Integer.toString(entry.getValue().get()));
                    }});
                }

                // Clearing restarts the counts, so each event covers only the interval since the
                // previous report.
                this.errorCountsById.clear();
            }
        }
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }
}
