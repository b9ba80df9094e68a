package com.ixdaria.multiplayer.ui.invite;

import static com.ixdaria.multiplayer.ui.friend.JoinFriendMenuFragmentTest.row;
import static com.ixdaria.multiplayer.ui.friend.JoinFriendMenuFragmentTest.sendFriendRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galroren.json.JsonObject;
import com.google.firebase.messaging.RemoteMessage;
import com.ixdaria.cardgame.ui.CardGameMessagingService;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.ScreenControlsTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTest;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.ui.MultiplayerMenuActivity;
import com.ixdaria.multiplayer.ui.MultiplayerStandaloneMenuActivity;
import com.ixdaria.multiplayer.ui.R;
import com.ixdaria.multiplayer.ui.friend.JoinFriendMenuFragmentTest;
import com.ixdaria.stubs.servers.StandInPlayer;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Game invitations between friends and the other pushes, as the stand-in servers send them: to
 * a connected app as "push notification", and to the device through the push service, whose
 * messages the test hands the app's messaging service as Firebase would.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiplayerInvitationTest extends MultiplayerAppTest {

    /** The registration token the Firebase messaging stand-in gives the app. */
    private static final String DeviceToken = "local-messaging-token";
    private static final long TimeLimitMillis = 20000;

    private StandInPlayer fran;

    @After
    public void tearDown() throws IOException {
        JoinFriendMenuFragmentTest.endFriendships(fran);
        servers.getAccounts().getPushService().takeMessages(DeviceToken);
    }

    @Test
    public void anInvitationPushedToTheDeviceJoinsTheTableAndThePlayerInvitesBack() throws Exception {
        fran = new StandInPlayer(servers, "Fran");
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.enterMultiplayerMenu(main);
        long playerId = fran.api("acceptFriendRequest", "friendRequestUniqueId", sendFriendRequest(menu).getQuery())
                .getJsonObject("friendInfo").getLong("userId");

        // The player leaves multiplayer, and the app goes to the background.
        menu.get().onBackPressed();
        menu.pause().stop().destroy();
        main.restart().resume();
        HeartsAppTestSupport.run(500);
        main.pause().stop();

        // Fran, at a table of her own, invites the player.
        fran.goOnline().enterLounge();
        String tableUuid = fran.createTable(false).getString("tableUuid");
        fran.send("invite friends", new JsonObject().put("userIds", Long.toString(playerId)).put("roomUniqueId", "hearts-lounge")
                .put("tableUuid", tableUuid));

        // The push reaches the device; the player taps its notification.
        Notification invitation = awaitNotification("Fran invited you to a game of Hearts.");
        ActivityController<NotificationHandlerActivity> handler = Robolectric.buildActivity(NotificationHandlerActivity.class,
                shadowOf(invitation.contentIntent).getSavedIntent());
        shadowOf(handler.get()).setIsTaskRoot(false);
        handler.setup();
        assertTrue(handler.get().isFinishing());
        main.restart().resume();

        // The app signs in again and joins Fran's table.
        JsonObject table = new JsonObject(fran.await("table update").getParameterJson().getString("table"));
        assertEquals(tableUuid, table.getString("tableUuid"));
        assertEquals("Local P", table.getJsonObject("players").getJsonObject("West").getString("name"));
        assertTrue("at the table", HeartsAppTestSupport.runUntil(() -> main.get().findViewById(R.id.buttonInviteFriends) != null
                && main.get().findViewById(R.id.buttonInviteFriends).isShown(), TimeLimitMillis));

        // Fran has to go (the room server answers her in order: she has left once it answers);
        // the player invites her back from the table.
        fran.send("leave table", new JsonObject());
        fran.send("request rooms", new JsonObject());
        fran.await("rooms available");
        // Invite Friends says what it is, pressed or not.
        View inviteFriends = main.get().findViewById(R.id.buttonInviteFriends);
        assertTrue(ScreenControlsTestSupport.showsReadableMark(inviteFriends));
        inviteFriends.setPressed(true);
        assertTrue(ScreenControlsTestSupport.showsReadableMark(inviteFriends));
        inviteFriends.performClick();
        ActivityController<MultiplayerStandaloneMenuActivity> invite = MultiplayerAppTestSupport.followStartedActivity(main, MultiplayerStandaloneMenuActivity.class);
        ListView friends = invite.get().findViewById(R.id.listViewFriendStatus);
        assertTrue("Fran listed", HeartsAppTestSupport.runUntil(() -> friends.getAdapter().getCount() == 3, TimeLimitMillis));
        assertEquals("Online Friends", ((TextView)row(friends, 0).findViewById(R.id.textViewTitle)).getText().toString());
        View franRow = row(friends, 1);
        TextView name = franRow.findViewById(R.id.textViewPlayerName);
        assertEquals("Fran", name.getText().toString());
        assertTrue("the name has room", name.getWidth() > 0);
        franRow.performClick();
        assertTrue(((CheckBox)franRow.findViewById(R.id.checkBoxPlayer)).isChecked());
        invite.get().findViewById(R.id.actionSendInvitations).performClick();
        assertTrue(invite.get().isFinishing());

        JsonObject invited = awaitPush(fran, "invite").getJsonObject("invite");
        assertEquals(playerId, invited.getLong("uid"));
        assertEquals("hearts-lounge", invited.getString("rid"));
        assertEquals(tableUuid, invited.getString("tid"));
    }

    @Test
    public void theOtherPushesShowAsTheAppShowsThem() throws Exception {
        fran = new StandInPlayer(servers, "Fran");
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.enterMultiplayerMenu(main);

        // Fran accepts the player's friend request: a notification, even in the foreground.
        fran.api("acceptFriendRequest", "friendRequestUniqueId", sendFriendRequest(menu).getQuery());
        awaitNotification("Fran accepted your friend request.");

        // Fran comes online: a banner in the app.
        fran.goOnline();
        assertTrue("the banner", HeartsAppTestSupport.runUntil(() -> ShadowToast.getLatestToast() != null
                && "Fran is online.".equals(((TextView)ShadowToast.getLatestToast().getView()
                        .findViewById(com.ixdaria.android.R.id.notification_banner_text)).getText().toString()), TimeLimitMillis));

        // On the main screen, a nudge runs as a marquee; a system notification is a notification.
        menu.get().onBackPressed();
        menu.pause().stop().destroy();
        main.restart().resume();
        deliver("{\"aps\":{\"alert\":\"Fran is waiting for you.\"},\"nudge\":1}");
        assertTrue("the marquee", HeartsAppTestSupport.runUntil(() -> main.get().findViewById(com.ixdaria.android.R.id.textViewMessage) != null
                && "Fran is waiting for you.".equals(((TextView)main.get().findViewById(com.ixdaria.android.R.id.textViewMessage)).getText().toString()),
                TimeLimitMillis));
        deliver("{\"aps\":{\"alert\":\"New rooms are open.\"},\"systemNotification\":1}");
        awaitNotification("New rooms are open.");
    }

    /**
     * Delivers the device's messages from the push service to the app's messaging service, as
     * Firebase would, until there is a notification with that title.
     */
    private static Notification awaitNotification(String title) throws InterruptedException {
        assertTrue("the notification " + title, HeartsAppTestSupport.runUntil(() -> {
            deliverDeviceMessages();
            return notification(title) != null;
        }, TimeLimitMillis));
        return notification(title);
    }

    private static void deliverDeviceMessages() {
        for (Map<String, String> data : servers.getAccounts().getPushService().takeMessages(DeviceToken)) {
            deliver(data.get("dataJsonString"));
        }
    }

    private static void deliver(String dataJsonString) {
        Bundle data = new Bundle();
        data.putString("dataJsonString", dataJsonString);
        Robolectric.buildService(CardGameMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private static Notification notification(String title) {
        NotificationManager notificationManager = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            if (title.equals(shadowOf(notification).getContentTitle().toString())) {
                return notification;
            }
        }
        return null;
    }

    /**
     * The next "push notification" the other player gets that has the key (e.g. "invite").
     */
    private static JsonObject awaitPush(StandInPlayer player, String key) throws InterruptedException {
        for (GameMessage push = player.await("push notification"); ; push = player.await("push notification")) {
            if (push.getParameterJson().has(key)) {
                return push.getParameterJson();
            }
        }
    }
}
