package com.ixdaria.cardgame.ui.util;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixdaria.android.FileUtils;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.stubs.servers.StandInServerTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * On each config update HelpContentPrefetcher downloads the help page from the support API
 * stand-in's getStaticContent and caches it as help2.html, which HelpActivity then shows.
 */
public class HelpContentPrefetcherStandInServerTest extends StandInServerTest {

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
}
