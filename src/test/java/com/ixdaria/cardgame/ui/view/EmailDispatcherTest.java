package com.ixdaria.cardgame.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.galroren.json.JsonObject;
import com.ixdaria.android.contentprovider.CachedFileProvider;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ChatController;
import com.ixdaria.multiplayer.ChatMessage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The support e-mail that the help page's "Report a Problem" button sends: the mail app gets the
 * subject and address, and the debug info and recent chat as attachments that it reads through
 * CachedFileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailDispatcherTest {

    private static final String Authority = "com.ixdaria.hearts.cachedfileprovider";

    private ActivityController<HelpActivity> helpController;
    private HelpActivity help;

    @Before
    public void setUp() {
        // The provider the manifest declares, as the system creates it for a mail app's request.
        Robolectric.setupContentProvider(CachedFileProvider.class, Authority);
        helpController = Robolectric.buildActivity(HelpActivity.class).setup();
        help = helpController.get();
    }

    @After
    public void tearDown() {
        helpController.close();
        DependencyInjector.reset();
    }

    /**
     * A mail app installed. A device resolves the mail intent by its mailto: selector; Robolectric
     * resolves the intent itself (its action, data, type, categories), so the app is listed there.
     */
    private static void installMailApp() {
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.ComposeActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE), mailApp);
    }

    private Intent reportProblem() {
        WebView webView = help.findViewById(R.id.webView);
        WebContentActivity bridge = (WebContentActivity) shadowOf(webView).getJavascriptInterface("Activity");
        bridge.reportProblemEmail();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(help).getNextStartedActivity();
    }

    /** What the mail app reads from an attachment's URI. */
    private static String read(Uri uri) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theSupportMailCarriesTheDebugInfoAndTheRecentChatForTheMailAppToRead() throws Exception {
        installMailApp();
        ChatController chatController = DependencyInjector.getObjectWithGlobalId("ChatController");
        // Received with chat switched off (no game screen here to show it): it is still logged.
        chatController.setChatEnabled(false);
        chatController.receivedMessage(new ChatMessage("Ann", "good game", "17"));

        Intent mail = reportProblem();

        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("Support for Hearts Android, v1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Only mail apps are offered.
        assertEquals(Intent.ACTION_SENDTO, mail.getSelector().getAction());
        assertEquals("mailto", mail.getSelector().getData().getScheme());

        List<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, attachments.size());
        assertEquals(Uri.parse("content://" + Authority + "/debugInfo.txt"), attachments.get(0));
        assertEquals(Uri.parse("content://" + Authority + "/chatMessages.txt"), attachments.get(1));

        JsonObject debugInfo = new JsonObject(read(attachments.get(0)));
        assertEquals("android", debugInfo.getString("AppPlatform"));
        assertEquals("Hearts", debugInfo.getString("AppName"));
        assertEquals("1.0", debugInfo.getString("AppVersion"));
        assertEquals("com.ixdaria.hearts", debugInfo.getString("AppUniqueID"));
        assertNotNull(debugInfo.getJsonObject("DebugData"));
        assertEquals("Ann (17): good game\n\n", read(attachments.get(1)).replace("\r", ""));

        // The provider is not exported: the mail app reads the attachments by the read permission
        // that the started intent carries for them, which the provider grants.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(attachments.get(0), mail.getClipData().getItemAt(0).getUri());
        assertEquals(attachments.get(1), mail.getClipData().getItemAt(1).getUri());
        ProviderInfo provider = RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(Authority, 0);
        assertEquals(CachedFileProvider.class.getName(), provider.name);
        assertTrue(provider.grantUriPermissions);
    }

    @Test
    public void withoutChatOrAMailAppTheMailHasOnlyTheDebugInfoAndGoesToAnyMessageApp() throws Exception {
        Intent mail = reportProblem();

        List<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, attachments.size());
        assertEquals(Uri.parse("content://" + Authority + "/debugInfo.txt"), attachments.get(0));
        assertNull(mail.getSelector());
        assertEquals("message/rfc5322", mail.getType());
    }
}
