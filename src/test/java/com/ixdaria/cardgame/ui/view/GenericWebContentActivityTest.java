/*
 * Tests GenericWebContentActivity in two ways. First, a link tapped in the main menu's message
 * opens the activity on a page served by a local HTTP server; its HTML is downloaded, its macros
 * are filled in, and it is loaded with its own URL as base. Second, HTML handed directly in the
 * intent takes precedence over a URL and loads against the asset folder. The screen title comes
 * from the page's title, trimmed, but falls back to the app label for titles with punctuation or
 * of great length. Controllers and the server are collected so tearDown closes them newest first
 * and stops the server.
 */
package com.ixdaria.cardgame.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Pages that the main menu's message links to: downloaded, or given whole, and titled by their
 * &lt;title&gt;.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericWebContentActivityTest {

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Null until servePage runs; tearDown stops it with no delay.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).close();
        }
        if (server != null) {
            server.stop(0);
        }
        DependencyInjector.reset();
    }

    /** A web server on this machine with one page; its URL. */
    private String servePage(String path, String html) throws Exception {
        // Port 0 lets the system choose a free port on the loopback interface; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            // The declared charset matches the UTF-8 bytes written below.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The length is the byte count of the encoded body, not the character count of the
            // string.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Built from the port actually bound, so each run gets a usable URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private GenericWebContentActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned.
        ActivityController<GenericWebContentActivity> controller = Robolectric.buildActivity(GenericWebContentActivity.class, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private static ShadowWebView page(GenericWebContentActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    @Test
    public void aMenuMessageLinkOpensTheLinkedPageTitledByItsTitle() throws Exception {
        String url = servePage("/sale.html", "<html><head><title>Spring Sale</title></head><body>$APP_NAME $APP_VERSION deals</body></html>");
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        controllers.add(main);

        // A link tapped in the menu's message.
        WebView messageView = main.get().findViewById(R.id.menuMessageWebView);
        ShadowWebView message = shadowOf(messageView);
        // True means the message's client took the link, opening it in a new screen instead of
        // inside the message view.
        assertTrue(message.getWebViewClient().shouldOverrideUrlLoading(messageView, url));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(GenericWebContentActivity.class.getName(), started.getComponent().getClassName());

        GenericWebContentActivity content = open(started);
        // The download runs off the main thread, so the test polls, up to the given limit, until
        // the page has been loaded.
        assertTrue(HeartsAppTestSupport.runUntil(() -> page(content).getLastLoadDataWithBaseURL() != null, 10000));

        ShadowWebView.LoadDataWithBaseURL loaded = page(content).getLastLoadDataWithBaseURL();
        // The page's own URL is the base, so relative links in it resolve against the server.
        assertEquals(url, loaded.baseUrl);
        // $APP_NAME became "Hearts" and $APP_VERSION became "1.0"; the rest of the HTML is
        // unchanged.
        assertEquals("<html><head><title>Spring Sale</title></head><body>Hearts 1.0 deals</body></html>", loaded.data);
        // Idled before reading the title so any posted title update has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Spring Sale", content.getTitle().toString());

        // An "external:" link in the message opens outside the app.
        assertTrue(message.getWebViewClient().shouldOverrideUrlLoading(messageView, "external:https://company.example/sale"));
        // The started intent carries the address after "external:".
        Intent external = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(Uri.parse("https://company.example/sale"), external.getData());
    }

    /** Only a short title of letters, digits and spaces names the screen. */
    @Test
    public void givenContentIsShownAndOnlyAPlainShortTitleNamesTheScreen() throws Exception {
        // The fallback title is the app's label from resources.
        String appLabel = RuntimeEnvironment.getApplication().getString(R.string.app_name);
        // " Hearts Deals 2 " is trimmed and kept; "Hearts: Deals!" falls back because of its
        // punctuation; the 31-character title falls back although it has only letters and spaces.
        String[][] titles = {
            // title in the page, title of the screen
            { " Hearts Deals 2 ", "Hearts Deals 2" },
            { "Hearts: Deals!", appLabel },
            { "Hearts Deals For Everyone Today", appLabel },
        };

        for (String[] title : titles) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericWebContentActivity.class);
            String html = "<html><head><title>" + title[0] + "</title></head><body>$APP_NAME</body></html>";
            intent.putExtra(GenericWebContentActivity.EXTRAS_WEBCONTENT, html);
            // The given content wins over a URL.
            intent.putExtra(GenericWebContentActivity.EXTRAS_CONTENT_URL, "http://127.0.0.1:9/unused.html");

            GenericWebContentActivity content = open(intent);
            shadowOf(Looper.getMainLooper()).idle();

            ShadowWebView.LoadDataWithBaseURL loaded = page(content).getLastLoadDataWithBaseURL();
            // Only the macro is replaced; with no URL in use, the asset folder is the base.
            assertEquals(html.replace("$APP_NAME", "Hearts"), loaded.data);
            assertEquals("file:///android_asset/libCardGameUI/", loaded.baseUrl);
            // The page title serves as the message, so a failure names the case.
            assertEquals(title[0], title[1], content.getTitle().toString());
        }
    }
}
