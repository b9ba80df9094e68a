package com.ixdaria.hearts;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric as a device would: the manifest's application (HeartsApplication)
 * is already created by the runner; this adds the lifecycle-process provider a device creates
 * before it, then creates, starts and resumes the launcher activity. The GL stand-in renders on
 * its own thread in real time while the main looper is advanced in small steps.
 */
public final class HeartsAppTestSupport {

    private static final long StepMillis = 50;

    private HeartsAppTestSupport() {
    }

    public static ActivityController<HeartsMainActivity> startMainActivity() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.ixdaria.hearts.lifecycle-process");
        return Robolectric.buildActivity(HeartsMainActivity.class).setup();
    }

    /**
     * Lets the app run for the given time of the main looper's clock.
     */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += StepMillis) {
            step();
        }
    }

    /**
     * Lets the app run until the condition holds; false when it still doesn't after maxMillis.
     */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        for (long t = 0; t < maxMillis; t += StepMillis) {
            if (condition.getAsBoolean()) {
                return true;
            }
            step();
        }
        return condition.getAsBoolean();
    }

    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StepMillis));
        // gives the GL stand-in's thread time to render the frames the game waits for
        Thread.sleep(5);
    }
}
