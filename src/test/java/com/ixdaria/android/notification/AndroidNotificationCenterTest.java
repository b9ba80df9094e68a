/*
 * Checks the notification center the application installs. Activity lifecycle posts reach
 * AstarActivityMonitor, which sets and clears the injector's CurrentActivity. An observer tied to
 * one activity object hears only that object's notifications. An observer that throws is handed to
 * the application's exception handler while later observers still receive the notification.
 * Activities started through startActivity are kept and closed in tearDown before the injector is
 * reset.
 */
package com.ixdaria.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.galroren.exception.DelegatingExceptionHandler;
import com.ixdaria.android.AstarApplication;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Notifications posted through the application's AndroidNotificationCenter: the activities'
 * lifecycle notifications reaching the shell's observers, observers of one activity, and an
 * observer that fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class AndroidNotificationCenterTest {

    /** Records the notifications its selector receives. */
    public static class Recorder {
        /**
         * Notifications in delivery order; the recorder is registered by the method name
         * "observe", so that string and this method's name must stay in step.
         */
        final List<Notification> received = new ArrayList<>();

        public void observe(Notification notification) {
            received.add(notification);
        }
    }

    private NotificationCenter notificationCenter;
    private final List<ActivityController<AstarActivity>> activities = new ArrayList<>();

    @Before
    public void setUp() {
        // Creates the process lifecycle initializer provider under the app's lifecycle-process
        // authority before any activity is started.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.ixdaria.hearts.lifecycle-process");
        notificationCenter = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
    }

    @After
    public void tearDown() {
        for (ActivityController<AstarActivity> controller : activities) {
            controller.close();
        }
        DependencyInjector.reset();
    }

    /**
     * Runs a new AstarActivity through setup up to resumed and remembers its controller so
     * tearDown closes it.
     */
    private ActivityController<AstarActivity> startActivity() {
        ActivityController<AstarActivity> controller = Robolectric.buildActivity(AstarActivity.class).setup();
        activities.add(controller);
        return controller;
    }

    @Test
    public void activityLifecycleReachesTheActivityMonitor() {
        assertTrue(notificationCenter instanceof AndroidNotificationCenter);

        // AstarActivity posts ActivityDidResumeNotification; AstarActivityMonitor makes it the
        // current activity.
        ActivityController<AstarActivity> controller = startActivity();
        // After setup the activity has resumed, so the monitor has made it the current activity.
        assertSame(controller.get(), DependencyInjector.getObjectWithGlobalId("CurrentActivity"));

        controller.pause();
        // Pausing clears CurrentActivity instead of leaving the paused activity in place.
        assertNull(DependencyInjector.getObjectWithGlobalId("CurrentActivity"));
    }

    @Test
    public void anObserverOfOneActivityHearsOnlyThatActivity() {
        ActivityController<AstarActivity> first = startActivity();
        ActivityController<AstarActivity> second = startActivity();
        Recorder recorder = new Recorder();
        // The last argument limits delivery to notifications whose object is the first activity.
        notificationCenter.addObserver(recorder, "observe", "ActivityDidPauseNotification", first.get());

        second.pause();
        // The second activity's pause does reach the center, but the object filter keeps it from
        // the recorder.
        assertEquals(Collections.emptyList(), recorder.received);

        first.pause();
        assertEquals(1, recorder.received.size());
        assertSame(first.get(), recorder.received.get(0).getObject());
    }

    @Test
    public void aFailingObserverGoesToTheAppsExceptionHandlerAndTheOthersStillHear() {
        List<Throwable> handled = new ArrayList<>();
        DelegatingExceptionHandler exceptionHandler = DependencyInjector.getObjectWithGlobalId("ExceptionHandler");
        exceptionHandler.addExceptionHandler(handled::add);

        IllegalStateException failure = new IllegalStateException("observer failed");
        // Registered before the recorder, so the test covers an observer that comes after the one
        // that throws.
        notificationCenter.addObserver(n -> { throw failure; }, "GameplayDidStart");
        Recorder after = new Recorder();
        notificationCenter.addObserver(after, "observe", "GameplayDidStart");

        notificationCenter.postNotification("GameplayDidStart", null);

        assertEquals(1, after.received.size());
        // The very exception object thrown by the observer reaches the handler added above,
        // exactly once.
        assertEquals(Arrays.<Throwable>asList(failure), handled);
    }
}
