package com.ixdaria.stubs.servers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.ixdaria.android.AstarApplication;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The set-up of the tests of one part of the app against the server stand-ins: the base
 * application (AstarApplication) with the lifecycle-process provider a device creates, the
 * stand-ins started before each test and stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public abstract class StandInServerTest {

    protected StandInServers servers;

    @Before
    public void startServers() throws Exception {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.ixdaria.hearts.lifecycle-process");
        servers = new StandInServers().start();
    }

    @After
    public void stopServers() {
        servers.stop();
        DependencyInjector.reset();
    }

    /**
     * Runs the main looper in real time until the condition holds (the stand-ins answer on their
     * own threads); fails after 20 s.
     */
    protected static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for the stand-in servers", done.getAsBoolean());
    }
}
