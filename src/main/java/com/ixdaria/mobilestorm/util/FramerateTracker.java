/*
 * Measures average frames per second during active gameplay and reports it to analytics in windows
 * of about 30 seconds. The injector lists it among the frame observers, so onFrameRendered runs
 * once per frame, and the gameplay start and pause notifications switch the tracker on and off.
 * Each counted frame adds the time since the previous frame to a running total. Once the total
 * reaches the period, the rate and a bucketed frame-number range go out as one event and the
 * window restarts.
 */
package com.ixdaria.mobilestorm.util;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.util.StringUtil;
import com.galroren.util.TimeSource;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FramerateTracker implements FrameObserver {

    private static final Logger logger = LoggerFactory.getLogger("FramerateTracker");

    private NotificationCenter notificationCenter;
    private TimeSource timeSource;
    private Analytics analytics;

    /**
     * Length of one reporting window in time-source units; 30 * 1000 is 30 seconds when the source
     * counts milliseconds.
     */
    private long submissionPeriod;

    /**
     * Zero means there is no reference frame yet, so the next active frame only records its time
     * and is not counted.
     */
    private long lastFrameStartTime;
    private long elapsedMillis;
    private int frameCount;

    private boolean active;

    public FramerateTracker() {
        DependencyInjector.registerObject(this);
        DependencyInjector.registerObjectInList(this, "FrameObservers");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "TimeSource", "timeSource");

        // The notification center is used right after injection is requested, so the injector must
        // already have set it through the setter by this point.
        this.notificationCenter.addObserver(this, "onGameplayStarted", "GameplayDidStart");
        this.notificationCenter.addObserver(this, "onGameplayPaused", "GameplayDidPause");

        this.submissionPeriod = 30 * 1000;

        this.elapsedMillis = 0;
        this.frameCount = 0;
        this.active = false;
    }

    @Override
    public void onFrameRendered(final long frameNumber) {
        if (!this.active) {
            return;
        }

        if (this.lastFrameStartTime == 0) {
            this.lastFrameStartTime = this.timeSource.getCurrentTime();
        } else {
            long now = this.timeSource.getCurrentTime();
            long frameMillis = now - this.lastFrameStartTime;

            this.frameCount++;
            this.elapsedMillis += frameMillis;
            this.lastFrameStartTime = this.timeSource.getCurrentTime();

            if (this.elapsedMillis >= this.submissionPeriod) {
                // Example: 1800 frames over 30000 ms gives 1800 / 30.0 = 60; the int cast
                // truncates, so 59.9 becomes 59.
                final int framerate = (int)(this.frameCount / (this.elapsedMillis / 1000F));

                // The bucket widens as the frame number grows: 5000 up to frame 54000, 10000 up to
                // frame 108000, then 20000.
                int frameCountBucketSize = 5000;
                if (frameNumber > 108000) {
                    frameCountBucketSize = 20000;
                } else if (frameNumber > 54000) {
                    frameCountBucketSize = 10000;
                }

                final String frameCountRange = StringUtil.rangeForValue(frameNumber, frameCountBucketSize);

                this.analytics.trackEvent("GLFramerateUpdated", new HashMap<String, Object>() {{
                    put("framerate", Integer.toString(framerate));
                    put("frameCount", frameCountRange);
                }});

                logger.trace("GLFramerateUpdated: Frame #{} ({}), FPS={}", StringUtil.formatDecimal(frameNumber), frameCountRange, framerate);

                // Only the window is reset; lastFrameStartTime carries over, so the next frame's
                // duration is still measured.
                this.elapsedMillis = 0;
                this.frameCount = 0;
            }
        }
    }

    public void onGameplayStarted(Notification notification) {
        this.active = true;
        // Clearing the reference time leaves out the time spent paused, so the first frame after
        // resuming is not counted as one long frame; the partial window totals are kept.
        this.lastFrameStartTime = 0;
    }

    public void onGameplayPaused(Notification notification) {
        this.active = false;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
    public void setTimeSource(TimeSource timeSource) {
        this.timeSource = timeSource;
    }
    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }
}
