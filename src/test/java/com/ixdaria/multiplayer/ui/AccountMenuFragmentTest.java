/*
 * Runs the whole app under Robolectric through the MultiplayerAppTest base, whose servers field
 * gives an account store that the tests seed and inspect. Each test enters the account menu with
 * enterAccountMenu, opens a sub-screen with openMenu and acts on its views. It then goes back with
 * onBackPressed and followStartedActivity, because going back starts a new menu activity that
 * later steps must use. Server round-trips finish asynchronously, so results are awaited with
 * runUntil within a 20 s limit rather than asserted at once. Account and login state are read
 * through the DependencyInjector lookups in accountService and loginController.
 */
package com.ixdaria.multiplayer.ui;

import static com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport.clickMenuButton;
import static com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport.openMenu;
import static com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.ixdaria.accountclient.AccountService;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTest;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport;
import com.ixdaria.multiplayer.MultiplayerLoginController;
import com.ixdaria.stubs.servers.AccountStore;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account menu from the running app: Multiplayer → sign-in → the menu's Account button, then
 * its rating, edit profile, logout and delete-account buttons against the stand-in account API.
 */
public class AccountMenuFragmentTest extends MultiplayerAppTest {

    /**
     * One limit shared by every runUntil wait, so a hung request fails after 20 s instead of
     * blocking the run.
     */
    private static final long TimeLimitMillis = 20000;

    @Test
    public void accountMenuShowsTokensRatingEditsProfileAndLogsOut() throws Exception {
        ActivityController<MultiplayerMenuActivity> account = enterAccountMenu();
        long userId = accountService().getCurrentUserId();

        ActivityController<MultiplayerMenuActivity> tokens = openMenu(account, R.id.fragmentTokens);
        // Waits for the token count to load from the server; 10 is what the account store gives
        // this user.
        assertTrue("token count", HeartsAppTestSupport.runUntil(() -> "10".equals(text(tokens, R.id.textTokenCount)), TimeLimitMillis));
        tokens.get().onBackPressed();
        // Going back starts a new menu activity; account has to follow it, or later clicks would
        // land on a finished activity.
        account = MultiplayerAppTestSupport.followStartedActivity(tokens, MultiplayerMenuActivity.class);

        // Three earlier days of rated games, then today's.
        AccountStore store = servers.getAccounts();
        long now = System.currentTimeMillis();
        for (int daysAgo = 3; daysAgo >= 0; daysAgo--) {
            // Goes through days 3, 2, 1 and 0 back, so the last change is stamped with the current
            // time.
            long time = now - daysAgo * 86400000L;
            // time is a new local in each iteration, so each lambda captures its own day.
            store.setClock(() -> time);
            // One change per day gives the four chart points asserted below.
            store.applyRatingChange(userId, 5);
        }
        // Restores the real clock so later changes in this test are stamped with the current time.
        store.setClock(System::currentTimeMillis);

        ActivityController<MultiplayerMenuActivity> rating = openMenu(account, R.id.fragmentRating);
        assertTrue("rating", HeartsAppTestSupport.runUntil(() -> "1520".equals(text(rating, R.id.textViewRating)), TimeLimitMillis));
        // With this single rated player in the store, rank 1 and a 50.0% percentile are what the
        // screen shows.
        assertEquals("1", text(rating, R.id.textViewRanking));
        assertEquals("50.0%", text(rating, R.id.textViewPercentile));
        LineChart chart = rating.get().findViewById(R.id.lineChartRatingHistory);
        assertEquals(4, chart.getData().getDataSets().get(0).getEntryCount());
        // A tap at the right end selects today's point: the panel and the marker show it.
        tap(chart, chart.getWidth() - 1, chart.getHeight() / 2);
        // Runs the app for 1 s so the selection reaches the panel and its alpha reaches 1.
        HeartsAppTestSupport.run(1000);
        assertEquals("1520", text(rating, R.id.textViewRatingHistorySelectedEntryRating));
        // The date text uses the default locale's month names, so the expected string is built
        // with the same format.
        assertEquals(new SimpleDateFormat("MMM d, yyyy").format(new Date(now)), text(rating, R.id.textViewRatingHistorySelectedEntryDate));
        assertEquals(1f, rating.get().findViewById(R.id.layoutRatingHistorySelectedEntry).getAlpha(), 0.01f);
        // Draws into an off-screen bitmap so the marker is laid out for the selected point before
        // its rating field is read.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(1520, ((RatingChartMarker) chart.getMarker()).rating);

        // The leaderboard tab lists the top ratings (the player); the friends tab, the
        // friend-request row and the player.
        ListView leaderboard = rating.get().findViewById(R.id.listViewLeaderboard);
        ((RadioGroup) rating.get().findViewById(R.id.segmentedGroupRatingLeaderboard)).getChildAt(1).performClick();
        // Short run so the tab switch is applied before the list is checked.
        HeartsAppTestSupport.run(200);
        assertEquals(View.VISIBLE, leaderboard.getVisibility());
        assertEquals(1, leaderboard.getAdapter().getCount());
        rating.get().findViewById(R.id.radioButtonFriends).performClick();
        HeartsAppTestSupport.run(200);
        assertEquals(2, leaderboard.getAdapter().getCount());
        rating.get().onBackPressed();
        account = MultiplayerAppTestSupport.followStartedActivity(rating, MultiplayerMenuActivity.class);

        ActivityController<MultiplayerMenuActivity> edit = openMenu(account, R.id.fragmentEditProfile);
        HeartsAppTestSupport.run(500);
        ((EditText) edit.get().findViewById(R.id.editTextDisplayName)).setText("Renamed Player");
        // The name is saved when the screen is left, which is why the store is polled after the
        // back press rather than checked at once.
        edit.get().onBackPressed();
        account = MultiplayerAppTestSupport.followStartedActivity(edit, MultiplayerMenuActivity.class);
        assertTrue("name saved", HeartsAppTestSupport.runUntil(() -> "Renamed Player".equals(store.getDisplayName(userId)), TimeLimitMillis));
        // Besides the server store, the local account service also has the new name.
        assertEquals("Renamed Player", accountService().getCurrentUserDisplayName());

        // account is reassigned above, so the lambda needs this effectively final copy.
        ActivityController<MultiplayerMenuActivity> finalAccount = account;
        clickMenuButton(account, R.id.fragmentLogout);
        assertTrue("menu closed", HeartsAppTestSupport.runUntil(() -> finalAccount.get().isFinishing(), TimeLimitMillis));
        assertFalse(loginController().isLoggedIn());
        // Logout only ends the local sign-in; the account stays in the store.
        assertTrue(store.userExists(userId));
    }

    @Test
    public void deleteAccountOnlyAfterConfirmation() throws Exception {
        ActivityController<MultiplayerMenuActivity> account = enterAccountMenu();
        long userId = accountService().getCurrentUserId();

        clickMenuButton(account, R.id.fragmentDeleteAccount);
        // Cancelling first proves that the confirmation is required: after a cancel the account
        // and the sign-in must remain.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        HeartsAppTestSupport.run(1000);
        assertTrue(servers.getAccounts().userExists(userId));
        assertTrue(loginController().isLoggedIn());

        clickMenuButton(account, R.id.fragmentDeleteAccount);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the deletion in the store and the menu finishing are awaited in one condition, so
        // neither can be missed by checking too early.
        assertTrue("deleted", HeartsAppTestSupport.runUntil(() -> !servers.getAccounts().userExists(userId) && account.get().isFinishing(), TimeLimitMillis));
        assertFalse(loginController().isLoggedIn());
    }

    @Test
    public void editProfileRefusedNameLinkedServiceAvatarAndPolicy() throws Exception {
        ActivityController<MultiplayerMenuActivity> account = enterAccountMenu();
        long userId = accountService().getCurrentUserId();
        // Kept so that the refused rename can be shown to leave the stored name unchanged.
        String name = servers.getAccounts().getDisplayName(userId);

        // The account API refuses a one-letter name: the player is told and the name stays.
        ActivityController<MultiplayerMenuActivity> edit = openMenu(account, R.id.fragmentEditProfile);
        HeartsAppTestSupport.run(500);
        ((EditText) edit.get().findViewById(R.id.editTextDisplayName)).setText("X");
        edit.get().onBackPressed();
        account = MultiplayerAppTestSupport.followStartedActivity(edit, MultiplayerMenuActivity.class);
        assertTrue("refusal shown", HeartsAppTestSupport.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), TimeLimitMillis));
        // The dialog text joins a fixed lead sentence with the API's refusal reason, separated by
        // a blank line.
        assertEquals("Your player name was not changed:\n\nYour name must be 2 to 20 characters long.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal is dismissed, and the stored name is still the one read before the edit.
        assertEquals(name, servers.getAccounts().getDisplayName(userId));

        // Signed in with Google, the player links their Facebook login.
        ActivityController<MultiplayerMenuActivity> edit2 = openMenu(account, R.id.fragmentEditProfile);
        HeartsAppTestSupport.run(500);
        edit2.get().findViewById(R.id.buttonFacebook).performClick();
        // Linking finishes asynchronously; the Facebook button is hidden once the service account
        // is attached.
        assertTrue("facebook linked", HeartsAppTestSupport.runUntil(() -> edit2.get().findViewById(R.id.buttonFacebook).getVisibility() == View.GONE, TimeLimitMillis));
        assertEquals(View.VISIBLE, edit2.get().findViewById(R.id.textViewLabelFacebookServiceUserName).getVisibility());
        assertTrue(accountService().getCurrentUser().getServiceAccountForService("facebook") != null);

        // The Community Policy menu item opens the help page.
        shadowOf(edit2.get()).clickMenuItem(R.id.actionCommunityPolicy);
        // Only the started intent's target class is checked; the help activity itself is not run.
        assertEquals("com.ixdaria.cardgame.ui.view.HelpActivity", shadowOf(edit2.get()).getNextStartedActivity().getComponent().getClassName());

        // The player image opens the avatar choice; a chosen avatar is stored with the account.
        edit2.get().findViewById(R.id.imageViewPlayer).performClick();
        ActivityController<MultiplayerMenuActivity> avatars = MultiplayerAppTestSupport.followStartedActivity(edit2, MultiplayerMenuActivity.class);
        HeartsAppTestSupport.run(500);
        // Avatar choices are found by their view tag, here blue.
        avatars.get().getWindow().getDecorView().findViewWithTag("blue").performClick();
        avatars.get().onBackPressed();
        MultiplayerAppTestSupport.followStartedActivity(avatars, MultiplayerMenuActivity.class);
        AppKeyValueStore keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        // The chosen avatar is read back from the app key-value store under the UserAvatar key.
        assertTrue("avatar saved", HeartsAppTestSupport.runUntil(() -> "blue".equals(keyValueStore.getString("UserAvatar")), TimeLimitMillis));
    }

    /**
     * Starts the main activity, enters the multiplayer menu, which includes signing in, then opens
     * the Account screen.
     */
    static ActivityController<MultiplayerMenuActivity> enterAccountMenu() throws InterruptedException {
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        return openMenu(MultiplayerAppTestSupport.enterMultiplayerMenu(main), R.id.fragmentAccount);
    }

    /**
     * Sends a down and an up event at the same point 50 ms apart, which the view handles as a
     * short tap.
     */
    static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Looked up on each call, so it returns whatever account service is registered at that moment.
     */
    static AccountService accountService() {
        return DependencyInjector.getObjectWithGlobalId("AccountService");
    }

    /**
     * Looked up by class on each call; tests use it to check sign-in state after logout and
     * deletion.
     */
    static MultiplayerLoginController loginController() {
        return DependencyInjector.getObjectWithClass(MultiplayerLoginController.class);
    }
}
