/*
 * Tests the way from the main menu's Multiplayer button into the multiplayer menu. Covered paths
 * are sign-in, profile set-up, auto-login on a later launch, the one-time tour, Cancel, a join the
 * room server refuses, and locale-driven GDPR consent. The helpers share no state but the
 * Robolectric shadows and DependencyInjector. pressMultiplayer taps the button. showing checks
 * only the latest dialog, while shownCount counts every dialog shown in the test. leave backs out
 * of the menu activity and clears queued intents. relaunch rebuilds the application's objects so a
 * later start runs on the same stored preferences.
 */
package com.ixdaria.multiplayer.ui;

import static com.ixdaria.hearts.HeartsAppTestSupport.run;
import static com.ixdaria.hearts.HeartsAppTestSupport.runUntil;
import static com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport.followStartedActivity;
import static com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport.menuFragmentClass;
import static com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTest;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport;
import com.ixdaria.multiplayer.MultiplayerLoginController;
import com.ixdaria.multiplayer.ServerConnection;
import com.ixdaria.multiplayer.ui.login.MultiplayerLoginDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Multiplayer sign-in from the main menu's Multiplayer button against the stand-in servers: the
 * login dialog, Facebook or Google, the profile set-up of a new user, the room server's acceptance
 * and the multiplayer menu with its first-visit tour; the auto-login of a later start; Cancel, a
 * rejected join and the GDPR consent.
 */
public class MultiplayerSignInTest extends MultiplayerAppTest {

    /**
     * Upper bound in milliseconds for every runUntil poll here, 20 seconds.
     */
    private static final long Limit = 20000;

    @Before
    public void setUp() {
        // Puts a fixed ANDROID_ID into secure settings before each test, so every test runs with
        // the same device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f0c3e8a2b7d4e19");
    }

    @Test
    public void facebookSignInOpensTheMenuAndALaterStartLogsInByItself() throws Exception {
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        pressMultiplayer(main);
        assertTrue(runUntil(() -> showing(MultiplayerLoginDialog.class), Limit));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonFacebook).performClick();
        // The sign-in starts a new MultiplayerMenuActivity; a new user lands on the profile editor
        // before the menu.
        ActivityController<MultiplayerMenuActivity> menu = followStartedActivity(main, MultiplayerMenuActivity.class);
        assertEquals("a new user's profile set-up", EditProfileMenuFragment.class.getName(), menuFragmentClass(menu));
        menu.get().findViewById(R.id.buttonSave).performClick();
        // Save starts yet another MultiplayerMenuActivity, this time on the multiplayer main menu.
        ActivityController<MultiplayerMenuActivity> mainMenu = followStartedActivity(menu, MultiplayerMenuActivity.class);
        assertEquals(MainMenuFragment.class.getName(), menuFragmentClass(mainMenu));
        // Tokens come from the server's account after sign-in, so their text is polled rather than
        // read at once.
        assertTrue(runUntil(() -> "10 Tokens".equals(text(mainMenu, R.id.textViewToken)), Limit));
        assertEquals("Local P", text(mainMenu, R.id.textViewPlayer));

        // Leaving disconnects and relaunch rebuilds every injected object, so the login seen next
        // must come from the stored preferences.
        main = relaunch(leave(mainMenu, main));
        assertTrue("the launch's auto-login", runUntil(() -> DependencyInjector.<MultiplayerLoginController>getObjectWithClass(MultiplayerLoginController.class).isLoggedIn(), Limit));
        pressMultiplayer(main);
        ActivityController<MultiplayerMenuActivity> again = followStartedActivity(main, MultiplayerMenuActivity.class);
        assertEquals(MainMenuFragment.class.getName(), menuFragmentClass(again));
        // shownCount covers the whole test, so a count of 1 means only the first start showed the
        // login dialog.
        assertEquals("no login dialog on the later start", 1, shownCount(MultiplayerLoginDialog.class));
    }

    @Test
    public void tourDialogPagesThroughOnTheFirstVisitOnly() throws Exception {
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.signInWithGoogle(main);
        run(500);
        // The Google sign-in may land on the profile editor first, depending on the user; it is
        // saved to reach the menu the tour opens over.
        if (menuFragmentClass(menu).equals(EditProfileMenuFragment.class.getName())) {
            menu.get().findViewById(R.id.buttonSave).performClick();
            menu = followStartedActivity(menu, MultiplayerMenuActivity.class);
        }
        assertTrue(runUntil(() -> showing(MultiplayerTourDialog.class), Limit));
        Dialog tour = ShadowDialog.getLatestDialog();
        TextView next = tour.findViewById(R.id.buttonNext);
        WebView page = tour.findViewById(R.id.webViewTour);
        // Each title is awaited in the HTML last loaded into the WebView before Next is clicked;
        // after the third click the button reads Done and the tour is closed.
        for (String title : new String[] { "Play Hearts Online", "Rated Games", "Friends and Chat" }) {
            assertTrue(title, runUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                    && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>" + title + "</h1>"), Limit));
            next.performClick();
        }
        assertEquals("Done", next.getText().toString());
        assertFalse(tour.isShowing());

        main = leave(menu, main);
        pressMultiplayer(main);
        followStartedActivity(main, MultiplayerMenuActivity.class);
        run(1000);
        // The latest dialog is still the same tour object, so no dialog of any kind opened on the
        // later visit.
        assertSame("no tour on the later visit", tour, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelInTheLoginDialogEndsTheAttempt() throws Exception {
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        pressMultiplayer(main);
        assertTrue(runUntil(() -> showing(MultiplayerLoginDialog.class), Limit));
        Dialog login = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.buttonCancel).performClick();
        run(1000);

        assertFalse(login.isShowing());
        assertNoMultiplayer(main);
        pressMultiplayer(main);
        // The dialog must be a new instance, not the cancelled one, to show that Multiplayer asks
        // afresh.
        assertTrue("asked again", runUntil(() -> showing(MultiplayerLoginDialog.class) && ShadowDialog.getLatestDialog() != login, Limit));
    }

    @Test
    public void accountDeletedElsewhereRejectsTheJoinAndTheNextStartAsksToSignIn() throws Exception {
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.enterMultiplayerMenu(main);
        main = leave(menu, main);
        // The user is deleted only in the server's account store; the app keeps its login and its
        // token.
        servers.getAccounts().deleteUser(DependencyInjector.<AccountService>getObjectWithGlobalId("AccountService").getCurrentUserId());

        // Still logged in here, the app joins the room server with the deleted user's token.
        pressMultiplayer(main);
        assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), Limit));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The room server refuses the join, and the app shows this alert instead of the menu.
        assertEquals("Could Not Connect", shadowOf(alert).getTitle().toString());
        assertEquals("Please sign in again.", shadowOf(alert).getMessage().toString());
        assertNoMultiplayer(main);

        // A later start's auto-login finds no such user (api/loginUser), so Multiplayer asks to sign in.
        main = relaunch(main);
        // Gives the launch's auto-login time to fail before Multiplayer is pressed.
        run(2000);
        pressMultiplayer(main);
        assertTrue(runUntil(() -> showing(MultiplayerLoginDialog.class), Limit));
    }

    @Test
    @Config(qualifiers = "fr-rFR-w640dp-h360dp-land-mdpi")
    public void gdprConsentIsAskedInEuropeUntilAgreed() throws Exception {
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        pressMultiplayer(main);
        assertTrue(runUntil(() -> showing(MultiplayerGDPRConsentDialog.class), Limit));
        // Cancel closes the consent dialog and nothing multiplayer starts, so the next press must
        // ask again.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
        run(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNoMultiplayer(main);

        pressMultiplayer(main);
        assertTrue(runUntil(() -> showing(MultiplayerGDPRConsentDialog.class), Limit));
        // Agree leads straight to the login dialog; cancelling that login keeps the consent, so
        // the third press goes directly to login.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonAgree).performClick();
        assertTrue(runUntil(() -> showing(MultiplayerLoginDialog.class), Limit));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();

        pressMultiplayer(main);
        assertTrue(runUntil(() -> showing(MultiplayerLoginDialog.class), Limit));
        // The first two presses asked for consent and the third did not, which leaves the count at
        // 2.
        assertEquals("asked twice, not after Agree", 2, shownCount(MultiplayerGDPRConsentDialog.class));
    }

    private static void pressMultiplayer(ActivityController<HeartsMainActivity> main) {
        main.get().findViewById(com.ixdaria.cardgame.ui.R.id.buttonMultiplayer).performClick();
    }

    private static boolean showing(Class<? extends Dialog> dialogClass) {
        // Only the latest dialog counts; an older dialog still showing underneath does not.
        return dialogClass.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing();
    }

    private static long shownCount(Class<? extends Dialog> dialogClass) {
        // Counts every dialog shown since the test began, dismissed ones included.
        return ShadowDialog.getShownDialogs().stream().filter(dialogClass::isInstance).count();
    }

    /** No menu started, no room connection, no progress over the main menu. */
    private static void assertNoMultiplayer(ActivityController<HeartsMainActivity> main) {
        // Both the application's and the activity's queues of started intents are checked, since
        // either context may start the menu.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        ServerConnection room = DependencyInjector.getObjectWithGlobalId("RoomServerConnection");
        // Neither connected nor still connecting; a connection in progress counts as multiplayer
        // too.
        assertFalse(room.isConnected() || room.isConnecting());
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("MultiplayerModalProgress"));
    }

    /** Back from the multiplayer menu (which disconnects) to the main activity. */
    private static ActivityController<HeartsMainActivity> leave(ActivityController<MultiplayerMenuActivity> menu,
                                                              ActivityController<HeartsMainActivity> main) throws InterruptedException {
        // Back ends the menu's visit, and the controller is then destroyed and main restarted,
        // mimicking the return to the main activity.
        menu.get().onBackPressed();
        run(1000);
        menu.pause().stop().destroy();
        main.restart().resume();
        run(500);
        // Clears intents left from this visit, so a later followStartedActivity or
        // assertNoMultiplayer sees only new ones.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    /**
     * A later start of the app: the main activity ends, the application's objects are built anew
     * (a new process' onCreate, on the same stored preferences) and the launcher activity starts.
     */
    private static ActivityController<HeartsMainActivity> relaunch(ActivityController<HeartsMainActivity> main) {
        // The old activity ends first, then the injector is reset so that the application's
        // onCreate builds every object anew before the new activity is set up.
        main.pause().stop().destroy();
        DependencyInjector.reset();
        RuntimeEnvironment.getApplication().onCreate();
        return Robolectric.buildActivity(HeartsMainActivity.class).setup();
    }
}
