package com.ixdaria.cardgame.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.FileUtils;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.config.DebugConfig;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The help page from the main menu's Help button: the page with its macros replaced, its bridge
 * ("Activity") as the page's buttons call it, the calls into the page once it has loaded, links
 * that leave the app, and the hidden debug entry.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<Notification> achievementActions = new ArrayList<>();

    @After
    public void tearDown() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).close();
        }
        DependencyInjector.reset();
    }

    /** Observer for "AchievementNotificationGenericAchievementAction". */
    public void achievementAction(Notification notification) {
        achievementActions.add(notification);
    }

    private HeartsMainActivity startApp() {
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        controllers.add(main);
        return main.get();
    }

    private <T extends android.app.Activity> T build(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        controllers.add(controller);
        return controller.get();
    }

    private <T extends android.app.Activity> T open(Class<T> activityClass, Intent startedIntent) {
        assertNotNull("nothing was started", startedIntent);
        assertEquals(activityClass.getName(), startedIntent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, startedIntent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private static ShadowWebView page(WebContentActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /** What the WebView does once the page has loaded. */
    private static void finishLoading(WebContentActivity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/libCardGameUI/");
    }

    private static Intent nextStarted(android.app.Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AppKeyValueStore keyValueStore() {
        return DependencyInjector.getObjectWithGlobalId("KeyValueStore");
    }

    @Test
    public void helpFromTheMenuShowsThePageAndAnswersItsBridge() throws Exception {
        // Where the geo-location lookup put the user: a restricted US state.
        keyValueStore().setString("GeoLocationCountryCodeKey", "US");
        keyValueStore().setString("GeoLocationRegionKey", "CA");
        NotificationCenter notificationCenter = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
        notificationCenter.addObserver(this, "achievementAction", "AchievementNotificationGenericAchievementAction");

        HeartsMainActivity main = startApp();
        main.findViewById(R.id.buttonHelp).performClick();
        HelpActivity help = open(HelpActivity.class, nextStarted(main));

        // The bundled page (no cached copy yet), its macros replaced.
        ShadowWebView.LoadDataWithBaseURL loaded = page(help).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/libCardGameUI/", loaded.baseUrl);
        assertTrue(loaded.data.contains("<h1>Hearts Help</h1>"));
        assertTrue(loaded.data.contains("Version 1.0"));
        assertFalse(loaded.data.contains("$APP_NAME"));
        assertFalse(loaded.data.contains("$APP_VERSION"));
        // Opened without a section: the page sees its own placeholder and shows the contents.
        assertTrue(loaded.data.contains("var initialId = \"$INITIAL_ID\""));

        // Once loaded, the page is told where the user is.
        finishLoading(help);
        assertEquals("showRegionalSections('US', 'CA')", page(help).getLastEvaluatedJavascript());

        // The page's buttons, through the bridge the page reaches as window.Activity.
        HelpActivity bridge = (HelpActivity) page(help).getJavascriptInterface("Activity");

        // The page calls the bridge on its own thread, not the main one.
        Thread pageThread = new Thread(() -> bridge.showAlert("Hearts", "Version 1.0"));
        pageThread.start();
        pageThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Version 1.0", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        bridge.ccpaOptOut();
        assertTrue(keyValueStore().getBoolean("CCPAOptOutKey", false));
        finishLoading(help);
        assertEquals("ccpaDidOptOut()", page(help).getLastEvaluatedJavascript());

        // (The mail itself: EmailDispatcherTest.)
        bridge.sendFeedbackEmail();
        Intent mail = nextStarted(help);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("Feedback for Hearts Android, v1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        bridge.sendSupportEmail("Hearts Question", "Hello,", "questions@company.example");
        mail = nextStarted(help);
        assertEquals("Hearts Question", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello,", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("questions@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        bridge.tellAFriend("facebook", "Play Hearts with me!", "https://company.example/hearts");
        Intent share = nextStarted(help);
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        Uri shareUri = share.getData();
        assertEquals("m.facebook.com", shareUri.getHost());
        assertEquals("https://company.example/hearts", shareUri.getQueryParameter("u"));
        assertEquals("Play Hearts with me!", shareUri.getQueryParameter("t"));
        assertEquals(1, achievementActions.size());
        assertEquals("facebook", achievementActions.get(0).getUserInfoKey("service"));
        assertEquals("ShareViaFacebookOrTwitter", achievementActions.get(0).getUserInfoKey("action"));

        // A section opens in a help page of its own, titled, that shows only that section.
        bridge.navigateToSection("options", "Options");
        HelpActivity section = open(HelpActivity.class, nextStarted(help));
        assertEquals("Options", section.getSupportActionBar().getTitle().toString());
        assertTrue(page(section).getLastLoadDataWithBaseURL().data.contains("var initialId = \"options\""));

        // Links leave the app.
        WebView webView = help.findViewById(R.id.webView);
        assertTrue(page(help).getWebViewClient().shouldOverrideUrlLoading(webView, "https://company.example/privacy"));
        Intent link = nextStarted(help);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://company.example/privacy"), link.getData());
    }

    /** The fetched copy, and every macro the page may hold. */
    @Test
    public void theCachedHelpPageIsShownWithItsMacrosReplaced() throws Exception {
        // What HelpContentPrefetcher saves after a config update.
        FileUtils.writeStringToFile("<p>$APP_NAME $APP_VERSION ($APP_VERSION_CODE) #$INITIAL_ID</p><div>$DEBUG_DATA</div>", "help2.html", RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
        intent.putExtra(WebContentActivity.InitialIdExtrasKey, HelpActivity.CommunityPolicyPageId);

        HelpActivity help = open(HelpActivity.class, intent);

        String html = page(help).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.startsWith("<p>Hearts 1.0 (1) #community-policy-7705e49088</p><div>"));
        // The debug data, gzipped and base58-encoded.
        assertTrue(html, html.matches("<p>[^<]*</p><div>[1-9A-HJ-NP-Za-km-z]{20,}</div>"));
    }

    /** The hidden item: only where debug is available; the fifth quick tap opens the debug screen. */
    @Test
    public void theHiddenDebugEntryNeedsDebugAndOpensOnTheFifthQuickTap() throws Exception {
        // DebugConfig is a process singleton: an earlier test's app may have made it, so it is handed
        // this app's config, as the injector hands it at its creation.
        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        DebugConfig.getInstance().setAppConfig(appConfig);
        HelpActivity help = build(HelpActivity.class);

        // A release build on a device: no debug entry.
        RoboMenu menu = new RoboMenu(help);
        help.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());

        // Debug switched on in the config, with the "key to the mint" app installed.
        appConfig.registerDefaultValue("DebugConfigEnabled", true);
        PackageInfo keyToTheMint = new PackageInfo();
        keyToTheMint.packageName = "com.ixdaria.keytothemint";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(keyToTheMint);

        menu = new RoboMenu(help);
        help.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        MenuItem debugItem = menu.getItem(0);

        for (int i = 0; i < 4; i++) {
            help.onOptionsItemSelected(debugItem);
        }
        assertNull(nextStarted(help));

        help.onOptionsItemSelected(debugItem);
        Intent debug = nextStarted(help);
        assertEquals(DebugActivity.class.getName(), debug.getComponent().getClassName());
    }
}
