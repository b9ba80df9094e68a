package com.ixdaria.multiplayer.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galroren.json.JsonArray;
import com.galroren.json.JsonObject;
import com.ixdaria.android.AstarURLHandlerActivity;
import com.ixdaria.android.AstarURLHandlerInTaskActivity;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.ScreenControlsTestSupport;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTest;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport;
import com.ixdaria.multiplayer.ui.MultiplayerMenuActivity;
import com.ixdaria.multiplayer.ui.R;
import com.ixdaria.stubs.servers.StandInPlayer;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The friends list of the multiplayer menu (JoinFriendMenuFragment, embedded in MainMenuFragment)
 * with another player, Fran, on a device of her own: friend request links both ways, statuses
 * from the room server, unfriending and joining her table.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JoinFriendMenuFragmentTest extends MultiplayerAppTest {

    /**
     * Upper bound for every runUntil poll in these tests: 20 seconds before the assertion fails.
     */
    private static final long TimeLimitMillis = 20000;

    /**
     * Set only by tests that create Fran; JUnit builds a new instance per test, so it stays null
     * in the unknown-link test and endFriendships skips it.
     */
    private StandInPlayer fran;

    @After
    public void tearDown() throws IOException {
        // Runs after each test, failed ones included, so a friendship made by one test is not
        // still listed in the next.
        endFriendships(fran);
    }

    @Test
    public void aFriendLinkOpenedInTheAppListsTheNewFriendWithTheirStatus() throws Exception {
        // Fran must be online and in the lounge for her row to read "Browsing Lounge" later.
        fran = new StandInPlayer(servers, "Fran").goOnline().enterLounge();
        // The URL Fran's own request produces; opening it on this device is what makes the local
        // player accept her.
        String franLink = fran.api("generateFriendRequest").getString("friendRequestURL");

        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.enterMultiplayerMenu(HeartsAppTestSupport.startMainActivity());
        // Rows seen here: 0 is the profile header, 1 the add-friends row, 2 either a friend (view
        // type 0) or the no-friends row (view type 1).
        ListView friends = menu.get().findViewById(R.id.listViewFriendStatus);
        // Under the profile header: the add-friends row and the no-friends row.
        assertTrue("no friends", HeartsAppTestSupport.runUntil(() -> friends.getAdapter().getCount() == 3, TimeLimitMillis));
        assertEquals(1, friends.getAdapter().getItemViewType(2));

        // "Add Friends" shares a link of the player's own, one that opens this app.
        Uri ownLink = sendFriendRequest(menu);
        // Resolving a browsable VIEW intent for the player's own link through the package manager
        // checks that the manifest routes such links to AstarURLHandlerActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, ownLink).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(AstarURLHandlerActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);

        // Fran's link, opened on this device.
        openLink(menu, franLink);
        AlertDialog added = awaitAlert("Friend Added");
        assertEquals("You are now friends with Fran. (Facebook: Fran Facebook)", shadowOf(added).getMessage().toString());
        added.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Refresh makes the menu fetch its friends again, so Fran's row replaces the no-friends
        // row while the count stays at 3.
        menu.get().findViewById(R.id.actionRefresh).performClick();
        assertTrue("Fran listed", HeartsAppTestSupport.runUntil(() -> friends.getAdapter().getCount() == 3
                && friends.getAdapter().getItemViewType(2) == 0, TimeLimitMillis));
        View row = row(friends, 2);
        assertEquals("Fran", ((TextView)row.findViewById(R.id.textViewPlayerName)).getText().toString());
        assertEquals("Browsing Lounge", ((TextView)row.findViewById(R.id.textViewPlayerStatus)).getText().toString());
        // The offline label is hidden because Fran went online above; in the unfriend test she
        // never does, and the label shows.
        assertEquals(View.GONE, row.findViewById(R.id.textViewOffline).getVisibility());
    }

    @Test
    public void aLinkWithAnUnknownOrOwnRequestShowsTheServersMessage() throws Exception {
        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.enterMultiplayerMenu(HeartsAppTestSupport.startMainActivity());

        // A request id the server never issued, so accepting it fails and the app shows the
        // server's error text.
        openLink(menu, "https://invite.example/hearts?0123456789abcdef01234567");
        AlertDialog unknown = awaitAlert("Friend Error");
        assertEquals("This friend request is not valid any more.", shadowOf(unknown).getMessage().toString());
        unknown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The player's own link goes through the same path; the server refuses to accept a request
        // from its own sender.
        openLink(menu, sendFriendRequest(menu).toString());
        AlertDialog own = awaitAlert("Friend Error");
        // Both alerts share the title "Friend Error", so this makes sure awaitAlert returned a
        // second dialog and not the first.
        assertTrue(own != unknown);
        assertEquals("This is your own friend request. Send it to a friend to play together.", shadowOf(own).getMessage().toString());
    }

    @Test
    public void unfriendingFromTheRowsMenuEndsTheFriendship() throws Exception {
        // Fran stays offline here and only calls the API, which is why her row shows the offline
        // label.
        fran = new StandInPlayer(servers, "Fran");
        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.enterMultiplayerMenu(HeartsAppTestSupport.startMainActivity());
        ListView friends = menu.get().findViewById(R.id.listViewFriendStatus);
        // The query part of the shared link is the whole request id, passed as it stands to
        // acceptFriendRequest.
        fran.api("acceptFriendRequest", "friendRequestUniqueId", sendFriendRequest(menu).getQuery());
        menu.get().findViewById(R.id.actionRefresh).performClick();
        assertTrue("Fran listed", HeartsAppTestSupport.runUntil(() -> friends.getAdapter().getItemViewType(2) == 0, TimeLimitMillis));
        View row = row(friends, 2);
        assertEquals(View.VISIBLE, row.findViewById(R.id.textViewOffline).getVisibility());

        // The More button says what it is, pressed or not.
        View more = row.findViewById(R.id.buttonPlayerPopupMenu);
        // The mark is checked in both the normal and the pressed state, since the pressed drawable
        // can differ.
        assertTrue(ScreenControlsTestSupport.showsReadableMark(more));
        more.setPressed(true);
        assertTrue(ScreenControlsTestSupport.showsReadableMark(more));
        more.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Unfriend", popup.getMenu().getItem(0).getTitle().toString());
        // Choosing the first item, Unfriend, runs its action as a tap would and opens the
        // confirmation dialog.
        popup.getMenu().performIdentifierAction(popup.getMenu().getItem(0).getItemId(), 0);
        AlertDialog confirm = awaitAlert("Unfriend Player");
        assertEquals("Are you sure that you want to unfriend Fran?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The no-friends row again; the server forgets the friendship.
        assertTrue("unfriended", HeartsAppTestSupport.runUntil(() -> friends.getAdapter().getItemViewType(2) == 1
                && servers.getAccounts().getFriendIds(fran.userId).isEmpty(), TimeLimitMillis));
    }

    @Test
    public void joiningAFriendsTableFromTheirRow() throws Exception {
        fran = new StandInPlayer(servers, "Fran").goOnline().enterLounge();
        // Fran's table supplies the displayId shown in her status and the tableUuid the join must
        // land on.
        JsonObject table = fran.createTable(true);

        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.enterMultiplayerMenu(HeartsAppTestSupport.startMainActivity());
        ListView friends = menu.get().findViewById(R.id.listViewFriendStatus);
        fran.api("acceptFriendRequest", "friendRequestUniqueId", sendFriendRequest(menu).getQuery());
        menu.get().findViewById(R.id.actionRefresh).performClick();
        assertTrue("Fran listed", HeartsAppTestSupport.runUntil(() -> friends.getAdapter().getItemViewType(2) == 0, TimeLimitMillis));
        View row = row(friends, 2);
        assertEquals("Waiting at Lounge #" + table.getInt("displayId"), ((TextView)row.findViewById(R.id.textViewPlayerStatus)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.buttonJoinPlayer).getVisibility());

        row.findViewById(R.id.buttonJoinPlayer).performClick();
        // Fran's connection receives a "table update" whose table field is a JSON string; the
        // local player, "Local P", should now sit West at that same table.
        JsonObject joined = new JsonObject(fran.await("table update").getParameterJson().getString("table"));
        assertEquals(table.getString("tableUuid"), joined.getString("tableUuid"));
        assertEquals("Local P", joined.getJsonObject("players").getJsonObject("West").getString("name"));
    }

    /**
     * Opens a link as a browser on the device would: AstarURLHandlerActivity, then (the app's task
     * having activities already) AstarURLHandlerInTaskActivity on top of the menu, which resumes
     * after it.
     */
    static void openLink(ActivityController<? extends android.app.Activity> top, String link) throws InterruptedException {
        // Robolectric records started activities without launching them, so each hop is built by
        // hand; the first intent names its handler class explicitly instead of relying on
        // resolution.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setClassName(RuntimeEnvironment.getApplication(), AstarURLHandlerActivity.class.getName());
        // The menu is paused while the handlers cover it and resumed at the end, so its lifecycle
        // matches a real return from the link.
        top.pause();
        // The outer handler's next started activity is the in-task intent, which becomes the
        // second handler's launch intent.
        Intent inTask = shadowOf(Robolectric.buildActivity(AstarURLHandlerActivity.class, view).setup().get()).getNextStartedActivity();
        ActivityController<AstarURLHandlerInTaskActivity> handler = Robolectric.buildActivity(AstarURLHandlerInTaskActivity.class, inTask);
        shadowOf(handler.get()).setIsTaskRoot(false);
        handler.setup();
        top.resume();
    }

    /**
     * Taps "Add Friends" and returns the link of the share intent the app starts.
     */
    public static Uri sendFriendRequest(ActivityController<? extends MultiplayerMenuActivity> menu) throws InterruptedException {
        ListView friends = menu.get().findViewById(R.id.listViewFriendStatus);
        // Waits until at least the add-friends row at position 1 exists before tapping it.
        assertTrue("the friends list", HeartsAppTestSupport.runUntil(() -> friends.getAdapter().getCount() > 1, TimeLimitMillis));
        row(friends, 1).findViewById(R.id.sendFriendRequestsButton).performClick();
        // A one-element array lets the lambda store the intent it found for use after the poll.
        Intent[] started = new Intent[1];
        // (The notification permission request may have come first.)
        assertTrue("the share intent", HeartsAppTestSupport.runUntil(() -> (started[0] = shadowOf(menu.get()).getNextStartedActivity()) != null
                && started[0].getAction().equals(Intent.ACTION_SEND), TimeLimitMillis));
        String text = started[0].getStringExtra(Intent.EXTRA_TEXT);
        return Uri.parse(text.substring(text.indexOf("https://")));
    }

    /**
     * The list row at that position, scrolled into view (the list is short on a phone).
     */
    public static View row(ListView list, int position) throws InterruptedException {
        // setSelection scrolls, and run(200) lets layout happen before the children are read.
        list.setSelection(position);
        HeartsAppTestSupport.run(200);
        // Child indexes count from the first visible row: position 2 with first visible position 1
        // gives child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static AlertDialog awaitAlert(String title) throws InterruptedException {
        // Only the latest dialog is checked, and it must be showing with a matching title; older
        // dialogs with the same title are ignored.
        assertTrue("the alert " + title, HeartsAppTestSupport.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), TimeLimitMillis));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The other player goes offline and has no friends any more (the stand-ins run for the class).
     */
    public static void endFriendships(StandInPlayer player) throws IOException {
        if (player != null) {
            // Closing first takes the player offline; the API calls after it still go through.
            player.close();
            // Each friend returned by getFriends is unfriended by userId sent as a decimal string,
            // leaving the player with no friends for the next test.
            JsonArray friends = player.api("getFriends").getJsonArray("friendInfos");
            for (int i = 0; i < friends.size(); i++) {
                player.api("unfriendUser", "unfriendUserId", Long.toString(friends.getJsonObject(i).getLong("userId")));
            }
        }
    }
}
