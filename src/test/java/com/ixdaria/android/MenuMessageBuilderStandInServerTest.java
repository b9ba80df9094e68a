package com.ixdaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.stubs.servers.StandInServers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The main menu's message: MenuMessageBuilder fetches the template from the static host and the
 * message data from the config host (both stand-ins), picks the configuration for this device and
 * fills in the template.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class MenuMessageBuilderStandInServerTest {

    private StandInServers servers;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.ixdaria.hearts.lifecycle-process");
        servers = new StandInServers().start();
    }

    @After
    public void tearDown() {
        servers.stop();
        DependencyInjector.reset();
    }

    @Test
    public void buildsTheMessageFromTheTemplateAndTheData() throws Exception {
        final List<Boolean> shows = new ArrayList<>();
        final List<String> htmls = new ArrayList<>();
        MenuMessageBuilder builder = new MenuMessageBuilder((shouldShowMessage, html) -> {
            shows.add(shouldShowMessage);
            htmls.add(html);
        });

        builder.downloadMenuMessageHtml();
        runMainLooperUntil(() -> !shows.isEmpty());

        assertEquals(true, shows.get(0));
        String html = htmls.get(0);
        // The configuration that matches every device (the first one is for version 0.9 only).
        assertTrue(html.contains("<div class=\"message\"><b>Multiplayer is open!</b>"));
        assertFalse(html.contains("A new version is available"));
        assertTrue(html.contains("data-app-version=\"1.0\""));
        assertTrue(html.contains("data-model=\"" + Build.MODEL + "\""));
        assertFalse(html.contains("MESSAGE_HTML") || html.contains("OS_VERSION") || html.contains("DEVICE_TYPE"));

        // Once dismissed, the same message is not shown again.
        builder.ignoreCurrentMessage();
        builder.downloadMenuMessageHtml();
        runMainLooperUntil(() -> shows.size() == 2);
        assertEquals(false, shows.get(1));
    }

    private static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for the stand-in servers", done.getAsBoolean());
    }
}
