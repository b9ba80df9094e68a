package com.ixdaria.cardgame.ui.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.ixdaria.android.AstarApplication;
import com.ixdaria.android.FileUtils;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.stubs.servers.StandInServers;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * On each config update HelpContentPrefetcher downloads the help page from the support API
 * stand-in's getStaticContent and caches it as help2.html, which HelpActivity then shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AstarApplication.class)
public class HelpContentPrefetcherStandInServerTest {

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
    public void cachesTheHelpPageAfterAConfigUpdate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registered as the app's object factory does, which keeps it alive.
        DependencyInjector.registerObject(new HelpContentPrefetcher());
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");

        appConfig.refresh();
        // Written on a thread of its own: wait for the whole page.
        runMainLooperUntil(() -> {
            String page = FileUtils.readFileToString("help2.html", context);
            return page != null && page.contains("</html>");
        });

        String cached = FileUtils.readFileToString("help2.html", context);
        // The support API's page (it has a multiplayer section, the built-in copy has none), with
        // the macros the activity fills in.
        assertTrue(cached.contains("<div class=\"section\" id=\"multiplayer\">"));
        assertTrue(cached.contains("function showRegionalSections(country, region)"));
        assertTrue(cached.contains("$APP_VERSION"));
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
