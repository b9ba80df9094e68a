package com.ixdaria.multiplayer.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galroren.hash.Md5Hasher;
import com.galroren.json.JsonArray;
import com.galroren.json.JsonObject;
import com.galroren.security.HmacSha256Signer;
import com.galroren.security.SecurityUtil;
import com.ixdaria.android.AstarURLHandlerActivity;
import com.ixdaria.android.AstarURLHandlerInTaskActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.ProtocolDecoder;
import com.ixdaria.multiplayer.ProtocolEncoder;
import com.ixdaria.multiplayer.ui.MultiplayerMenuActivity;
import com.ixdaria.multiplayer.ui.R;
import com.ixdaria.stubs.servers.StandInServers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The friends list of the multiplayer menu (JoinFriendMenuFragment, embedded in MainMenuFragment)
 * with another player, Fran, on a device of her own: friend request links both ways, statuses
 * from the room server, unfriending and joining her table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class JoinFriendMenuFragmentTest {

    private static final long TimeLimitMillis = 20000;

    static StandInServers servers;
    private OtherPlayer fran;

    @BeforeClass
    public static void startServers() throws IOException {
        servers = new StandInServers().start();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @After
    public void tearDown() throws IOException {
        endFriendships(fran);
        DependencyInjector.reset();
    }

    @Test
    public void aFriendLinkOpenedInTheAppListsTheNewFriendWithTheirStatus() throws Exception {
        fran = new OtherPlayer(servers).goOnline().enterLounge();
        String franLink = fran.api("generateFriendRequest").getString("friendRequestURL");

        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.enterMultiplayerMenu(HeartsAppTestSupport.startMainActivity());
        ListView friends = menu.get().findViewById(R.id.listViewFriendStatus);
        // Under the profile header: the add-friends row and the no-friends row.
        assertTrue("no friends", HeartsAppTestSupport.runUntil(() -> friends.getAdapter().getCount() == 3, TimeLimitMillis));
        assertEquals(1, friends.getAdapter().getItemViewType(2));

        // "Add Friends" shares a link of the player's own, one that opens this app.
        Uri ownLink = sendFriendRequest(menu);
        Intent view = new Intent(Intent.ACTION_VIEW, ownLink).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(AstarURLHandlerActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);

        // Fran's link, opened on this device.
        openLink(menu, franLink);
        AlertDialog added = awaitAlert("Friend Added");
        assertEquals("You are now friends with Fran. (Facebook: Fran Facebook)", shadowOf(added).getMessage().toString());
        added.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        menu.get().findViewById(R.id.actionRefresh).performClick();
        assertTrue("Fran listed", HeartsAppTestSupport.runUntil(() -> friends.getAdapter().getCount() == 3
                && friends.getAdapter().getItemViewType(2) == 0, TimeLimitMillis));
        View row = row(friends, 2);
        assertEquals("Fran", ((TextView)row.findViewById(R.id.textViewPlayerName)).getText().toString());
        assertEquals("Browsing Lounge", ((TextView)row.findViewById(R.id.textViewPlayerStatus)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.textViewOffline).getVisibility());
    }

    @Test
    public void aLinkWithAnUnknownOrOwnRequestShowsTheServersMessage() throws Exception {
        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.enterMultiplayerMenu(HeartsAppTestSupport.startMainActivity());

        openLink(menu, "https://invite.example/hearts?0123456789abcdef01234567");
        AlertDialog unknown = awaitAlert("Friend Error");
        assertEquals("This friend request is not valid any more.", shadowOf(unknown).getMessage().toString());
        unknown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        openLink(menu, sendFriendRequest(menu).toString());
        AlertDialog own = awaitAlert("Friend Error");
        assertTrue(own != unknown);
        assertEquals("This is your own friend request. Send it to a friend to play together.", shadowOf(own).getMessage().toString());
    }

    @Test
    public void unfriendingFromTheRowsMenuEndsTheFriendship() throws Exception {
        fran = new OtherPlayer(servers);
        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.enterMultiplayerMenu(HeartsAppTestSupport.startMainActivity());
        ListView friends = menu.get().findViewById(R.id.listViewFriendStatus);
        fran.api("acceptFriendRequest", "friendRequestUniqueId", sendFriendRequest(menu).getQuery());
        menu.get().findViewById(R.id.actionRefresh).performClick();
        assertTrue("Fran listed", HeartsAppTestSupport.runUntil(() -> friends.getAdapter().getItemViewType(2) == 0, TimeLimitMillis));
        View row = row(friends, 2);
        assertEquals(View.VISIBLE, row.findViewById(R.id.textViewOffline).getVisibility());

        row.findViewById(R.id.buttonPlayerPopupMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Unfriend", popup.getMenu().getItem(0).getTitle().toString());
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
        fran = new OtherPlayer(servers).goOnline().enterLounge();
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
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setClassName(RuntimeEnvironment.getApplication(), AstarURLHandlerActivity.class.getName());
        top.pause();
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
        assertTrue("the friends list", HeartsAppTestSupport.runUntil(() -> friends.getAdapter().getCount() > 1, TimeLimitMillis));
        row(friends, 1).findViewById(R.id.sendFriendRequestsButton).performClick();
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
        list.setSelection(position);
        HeartsAppTestSupport.run(200);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static AlertDialog awaitAlert(String title) throws InterruptedException {
        assertTrue("the alert " + title, HeartsAppTestSupport.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), TimeLimitMillis));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The other player goes offline and has no friends any more (the stand-ins run for the class).
     */
    public static void endFriendships(OtherPlayer player) throws IOException {
        if (player != null) {
            player.close();
            JsonArray friends = player.api("getFriends").getJsonArray("friendInfos");
            for (int i = 0; i < friends.size(); i++) {
                player.api("unfriendUser", "unfriendUserId", Long.toString(friends.getJsonObject(i).getLong("userId")));
            }
        }
    }

    /**
     * The other player, on a device of their own: the Facebook user the sign-in stand-in knows,
     * signed in through the account API, and (once online) a room server client speaking the wire
     * protocol with the project's encoder and decoder.
     */
    public static final class OtherPlayer {
        private final StandInServers servers;
        public final long userId;
        private final String token;
        private SSLSocket socket;
        private final List<GameMessage> received = new ArrayList<>();

        public OtherPlayer(StandInServers servers) throws IOException {
            this.servers = servers;
            JsonObject user = api("loginUser", "serviceName", "facebook", "serviceUserId", "local-facebook-user-1",
                    "serviceUserName", "Fran Facebook", "serviceAuthenticationJson", "{\"accessToken\":\"local-facebook-access-token\"}",
                    "createUserIfNeeded", "true", "newUserDisplayName", "Fran").getJsonObject("user");
            userId = user.getLong("id");
            token = user.getString("userAuthenticationToken");
        }

        /**
         * A signed account API request (as AccountRequest signs it) for this player.
         */
        public JsonObject api(String action, String... keysAndValues) throws IOException {
            Map<String, Object> parameters = new HashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                parameters.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            parameters.put("appGroupName", "hearts");
            if (token != null) {
                parameters.put("userId", Long.toString(userId));
                parameters.put("userAuthenticationToken", token);
            }
            parameters.put("requestAction", action.toLowerCase());
            long timestamp = System.currentTimeMillis();
            String signature = SecurityUtil.sign(new HmacSha256Signer(), new Md5Hasher(), parameters, timestamp, "YOUR_API_PUBLIC_KEY", "YOUR_API_PRIVATE_KEY");
            parameters.put("apiPublicKey", "YOUR_API_PUBLIC_KEY");
            parameters.put("requestTimestamp", Long.toString(timestamp));
            parameters.put("requestSignature", signature);

            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(parameter.getValue().toString(), StandardCharsets.UTF_8));
            }
            URL url = new URL("http://127.0.0.1:" + servers.getAccountApi().getPort() + "/api/" + action + "?" + query);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
            try (InputStream in = connection.getInputStream()) {
                return new JsonObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }

        /**
         * Joins the room server (a "join server" signed as ServerConnection signs it).
         */
        public OtherPlayer goOnline() throws IOException, InterruptedException {
            String[] hostPort = servers.getMultiplayerServers().getRoomServerHostPort().split(":");
            socket = (SSLSocket)servers.getTls().getClientContext().getSocketFactory().createSocket();
            socket.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 5000);
            Thread reader = new Thread(this::read, "other-player-reader");
            reader.setDaemon(true);
            reader.start();

            Map<String, Object> join = new HashMap<>();
            join.put("userId", Long.toString(userId));
            join.put("clientUuid", UUID.randomUUID().toString());
            join.put("appGroupName", "hearts");
            join.put("publicKey", "API_PUBLIC_KEY_PLACEHOLDER");
            join.put("userAuthenticationToken", token);
            join.put("protocolVersion", "13");
            long timestamp = System.currentTimeMillis();
            join.put("timestamp", Long.toString(timestamp));
            String signature = SecurityUtil.sign(new HmacSha256Signer(), new Md5Hasher(), join, timestamp, "API_PUBLIC_KEY_PLACEHOLDER", "API_PRIVATE_KEY_PLACEHOLDER");
            send("join server", new JsonObject(join).put("signature", signature));
            assertTrue(await("send data").getParameterJson().getString("type").equals("joinServerAccepted"));
            return this;
        }

        public void send(String name, JsonObject params) throws IOException {
            socket.getOutputStream().write(new ProtocolEncoder().encode(new GameMessage(name, params, null)));
            socket.getOutputStream().flush();
        }

        private void read() {
            ProtocolDecoder decoder = new ProtocolDecoder();
            byte[] buffer = new byte[16384];
            try {
                InputStream in = socket.getInputStream();
                for (int count; (count = in.read(buffer)) != -1; ) {
                    synchronized (received) {
                        received.addAll(decoder.decode(ByteBuffer.wrap(buffer, 0, count)));
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }

        /**
         * The first message of that name that has come, or comes while the app runs on (up to a
         * minute of its time).
         */
        public GameMessage await(String name) throws InterruptedException {
            GameMessage[] found = new GameMessage[1];
            if (!HeartsAppTestSupport.runUntil(() -> (found[0] = take(name)) != null, 60000)) {
                fail("No '" + name + "' came to the other player");
            }
            return found[0];
        }

        private GameMessage take(String name) {
            synchronized (received) {
                for (Iterator<GameMessage> i = received.iterator(); i.hasNext(); ) {
                    GameMessage message = i.next();
                    if (message.getName().equals(name)) {
                        i.remove();
                        return message;
                    }
                }
                return null;
            }
        }

        public OtherPlayer enterLounge() throws IOException, InterruptedException {
            send("join room", new JsonObject().put("roomUniqueId", "hearts-lounge"));
            await("room joined");
            return this;
        }

        /**
         * A new table of Fran's in the room, as the room server describes it.
         */
        public JsonObject createTable(boolean publicGame) throws IOException, InterruptedException {
            send("create table", new JsonObject().put("options", new JsonObject().put("losingScore", 100).put("jackOfDiamonds", 0)
                    .put("passCards", 1).put("queenSpadesBreaks", 0).put("shootersChoice", 0)).put("publicGame", publicGame));
            return new JsonObject(await("table joined").getParameterJson().getString("table"));
        }

        public void close() throws IOException {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
