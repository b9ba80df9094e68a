/*
 * Checks, under Robolectric, that the main menu's banner button starts CompanyInfoActivity. It
 * then checks that the activity loads its page as HTML data with every "$APP_" macro filled in,
 * using the library's asset folder as base URL. Last, it checks how the page's WebViewClient
 * routes links: an "external:" link becomes an ACTION_VIEW intent for the address after the
 * prefix, while any other URL is left to the WebView. Both activity controllers are kept in fields
 * so tearDown can close them even when an assertion fails partway.
 */
package com.ixdaria.cardgame.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The company page from the main menu's banner button.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyInfoActivityTest {

    private ActivityController<HeartsMainActivity> main;
    private ActivityController<CompanyInfoActivity> companyInfo;

    @After
    public void tearDown() {
        // companyInfo is only assigned once the banner has started the activity, so it is still
        // null if the test fails before that.
        if (companyInfo != null) {
            companyInfo.close();
        }
        main.close();
        DependencyInjector.reset();
    }

    @Test
    public void theBannerButtonShowsTheCompanyPageWhoseExternalLinksLeaveTheApp() throws Exception {
        main = HeartsAppTestSupport.startMainActivity();
        main.get().findViewById(R.id.buttonAstarBanner).performClick();
        // Idling the main looper runs anything the click queued, so the started intent is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CompanyInfoActivity.class.getName(), started.getComponent().getClassName());

        // Built from the very intent the main screen started, so whatever extras it carries reach
        // the activity as they would on a device.
        companyInfo = Robolectric.buildActivity(CompanyInfoActivity.class, started).setup();
        WebView webView = companyInfo.get().findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);

        // The shadow records the last loadDataWithBaseURL call; the page arrives as a string of
        // data, not as a URL the WebView fetches.
        String html = page.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<title>About Us</title>"));
        assertTrue(html.contains("Hearts, version 1.0"));
        // No "$APP_" prefix left means each such macro was replaced; the name and version show as
        // "Hearts" and "1.0" above.
        assertFalse(html.contains("$APP_"));
        assertEquals("file:///android_asset/libCardGameUI/", page.getLastLoadDataWithBaseURL().baseUrl);

        // "external:" links open outside the app; others load in the page.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "external:https://company.example/games"));
        // A true return means the client handled the link itself; the intent it started carries
        // the address with "external:" stripped.
        Intent external = shadowOf(companyInfo.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(Uri.parse("https://company.example/games"), external.getData());

        // A false return leaves the URL to the WebView, and no activity may have been started for
        // it.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://company.example/about"));
        assertNull(shadowOf(companyInfo.get()).getNextStartedActivity());
    }
}
