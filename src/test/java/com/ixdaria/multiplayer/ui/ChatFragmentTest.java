package com.ixdaria.multiplayer.ui;

import static com.ixdaria.hearts.HeartsAppTestSupport.run;
import static com.ixdaria.hearts.HeartsAppTestSupport.runUntil;
import static com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport.followStartedActivity;
import static com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport.openMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galroren.json.JsonObject;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.ScreenControlsTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTest;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport;
import com.ixdaria.multiplayer.ChatController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.stubs.servers.StandInPlayer;
import com.ixdaria.stubs.servers.StandInServers;

import java.util.ArrayList;
import java.util.List;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Chat in multiplayer, from the main activity's Multiplayer button on: at a table the app creates
 * in a room, where another player (a second client of the stand-in room server) sits down and the
 * two chat through the server's relay; in a game a pool matched, with the canned phrases only.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatFragmentTest extends MultiplayerAppTest {
    StandInPlayer bob;

    /**
     * ChatFragment keeps the phrases' rest and count in a static, built once in a process with the
     * notification center of its app; each test's app is a process of its own.
     */
    @Before
    public void freshChatState() throws Exception {
        Field state = ChatFragment.class.getDeclaredField("chatFragmentState");
        Constructor<?> constructor = state.getType().getDeclaredConstructor();
        state.setAccessible(true);
        constructor.setAccessible(true);
        state.set(null, constructor.newInstance());
    }

    @After
    public void tearDown() {
        if (bob != null) {
            bob.close();
        }
    }

    @Test
    public void chatsWithAnotherPlayerAtTheTable() throws Exception {
        ActivityController<HeartsMainActivity> table = atNewTable();
        bob = seatAnotherPlayer("Bob");
        ChatFragment chat = openChat(table);

        // The full interface: the message list, free text and the chat switch.
        assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.layoutMessages).getVisibility());
        assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.buttonEnableChat).getVisibility());
        // Beside the game screen's Scores, Chat and Table buttons.
        assertEquals(List.of(), ScreenControlsTestSupport.faults(table.get()));

        // A canned phrase and a typed message reach the other player.
        phraseButtons(chat).get(0).performClick();
        // The phrases rest a few seconds after one is sent.
        assertFalse(phraseButtons(chat).get(1).isEnabled());
        JsonObject sent = bob.await("chat").getParameterJson();
        assertEquals("Good Luck", sent.getString("message"));
        String me = sent.getString("sender");
        EditText text = chat.getView().findViewById(R.id.editTextMessage);
        text.setText("Hello Bob");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("Hello Bob", bob.await("chat").getParameterJson().getString("message"));
        assertEquals("", text.getText().toString());

        // The other player's message comes into the list after them.
        bob.send("chat", new JsonObject().put("message", "Hi there").put("uniqueId", "bob-1"));
        ListView list = chat.getView().findViewById(R.id.listViewMessages);
        assertTrue(runUntil(() -> list.getAdapter().getCount() == 3, 60000));
        assertEquals(List.of(me + ": Good Luck", me + ": Hello Bob", "Bob: Hi there"), shownMessages(list));

        // Chat off: nothing shown, nothing to send with; on again: the history is back.
        assertTrue(runUntil(() -> phraseButtons(chat).get(1).isEnabled(), 60000));
        View chatSwitch = chat.getView().findViewById(R.id.buttonEnableChat);
        chatSwitch.performClick();
        assertEquals("Turn On Chat", ((TextView)chatSwitch).getText().toString());
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(text.isEnabled());
        assertFalse(phraseButtons(chat).get(1).isEnabled());
        chatSwitch.performClick();
        assertEquals("Turn Off Chat", ((TextView)chatSwitch).getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(text.isEnabled());
    }

    @Test
    public void aReceivedMessageIsShownOnceAndAnnouncedWhileTheChatIsClosed() throws Exception {
        ActivityController<HeartsMainActivity> table = atNewTable();
        bob = seatAnotherPlayer("Bob");
        ChatController chatController = DependencyInjector.getObjectWithGlobalId("ChatController");

        // A message delivered twice (the same uniqueId) is shown once; with the chat closed it
        // runs across the table as a marquee.
        for (int i = 0; i < 2; i++) {
            bob.send("chat", new JsonObject().put("message", "Anyone there?").put("uniqueId", "bob-2"));
        }
        bob.send("chat", new JsonObject().put("message", "Hello?").put("uniqueId", "bob-3"));
        assertTrue(runUntil(() -> chatController.getMessages().size() == 2, 60000));
        assertEquals("Bob: Anyone there?", chatController.getMessages().get(0).toString());
        TextView marquee = table.get().getSupportFragmentManager().findFragmentByTag("MarqueeAlert").getView().findViewById(R.id.textViewMessage);
        assertEquals("Bob: Anyone there?", marquee.getText().toString());

        // The app in the background: a system notification, whose list shows the message once.
        table.pause().stop();
        bob.send("chat", new JsonObject().put("message", "Come back!").put("uniqueId", "bob-4"));
        NotificationManager notifications = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(runUntil(() -> shadowOf(notifications).getNotification(-2) != null, 60000));
        assertEquals("Bob: Come back!", shadowOf(notifications).getNotification(-2).extras.getString(android.app.Notification.EXTRA_TITLE));
        table.start().resume();
        ListView list = openChat(table).getView().findViewById(R.id.listViewMessages);
        assertEquals(List.of("Bob: Anyone there?", "Bob: Hello?", "Bob: Come back!"), shownMessages(list));
    }

    @Test
    public void cannedPhrasesAreLimitedPerHandInAMatchedGame() throws Exception {
        ActivityController<HeartsMainActivity> game = atMatchedTable(null);
        ChatFragment chat = openChat(game);

        // The limited interface: the phrases only.
        assertEquals(View.INVISIBLE, chat.getView().findViewById(R.id.layoutMessages).getVisibility());
        assertEquals(View.GONE, chat.getView().findViewById(R.id.buttonEnableChat).getVisibility());
        assertEquals(List.of(), ScreenControlsTestSupport.faults(game.get()));

        // A phrase closes the chat; after the rest the next one can go, three in a hand.
        for (int i = 0; i < 3; i++) {
            View phrase = phraseButtons(chat).get(i);
            assertTrue(phrase.isEnabled());
            phrase.performClick();
            run(1000);
            assertFalse(game.get().isChatVisible());
            run(5000);
            chat = openChat(game);
        }
        for (View phrase : phraseButtons(chat)) {
            assertFalse(phrase.isEnabled());
        }
    }

    /**
     * Multiplayer → Play Rated Game → the first pool: the app in the game at the table the pool
     * matched it to (with the given other player, who has joined the pool just before, or with the
     * AI).
     */
    static ActivityController<HeartsMainActivity> atMatchedTable(StandInPlayer other) throws Exception {
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        run(3000);
        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.enterMultiplayerMenu(main);
        ActivityController<MultiplayerMenuActivity> pools = openMenu(menu, R.id.fragmentPools);
        ListView poolList = pools.get().findViewById(R.id.listViewPools);
        MultiplayerState state = DependencyInjector.getObjectWithGlobalId("MultiplayerState");
        assertTrue(runUntil(() -> poolList.getChildCount() > 1, 60000));
        if (other != null) {
            other.send("join pool", new JsonObject().put("options", new JsonObject(state.getCurrentPools().get(0).getOptions())));
            other.await("pool joined");
        }
        poolList.getChildAt(1).findViewById(R.id.gameMenuButton).performClick();
        ActivityController<MultiplayerMenuActivity> waiting = followStartedActivity(pools, MultiplayerMenuActivity.class);
        // The pool matches its players after a few seconds; the table opens with the game, once
        // the players have come to the game server (or their time to come is up).
        assertTrue(runUntil(() -> state.getGame() != null, 300000));
        assertTrue(state.isMatchmaking());
        return followStartedActivity(waiting, HeartsMainActivity.class);
    }

    /**
     * Multiplayer → Play Casual Game → the first room → New Table → Create: the app at its new
     * table (the main activity with the game options overlay).
     */
    static ActivityController<HeartsMainActivity> atNewTable() throws InterruptedException {
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        run(3000);
        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.enterMultiplayerMenu(main);
        ActivityController<MultiplayerMenuActivity> rooms = openMenu(menu, R.id.fragmentRooms);
        ListView roomList = rooms.get().findViewById(R.id.listViewRooms);
        assertTrue(runUntil(() -> roomList.getChildCount() > 0, 60000));
        roomList.getChildAt(0).findViewById(R.id.gameMenuButton).performClick();
        ActivityController<MultiplayerMenuActivity> tables = followStartedActivity(rooms, MultiplayerMenuActivity.class);
        shadowOf(tables.get()).clickMenuItem(R.id.actionNewTable);
        ActivityController<MultiplayerMenuActivity> create = followStartedActivity(tables, MultiplayerMenuActivity.class);
        shadowOf(create.get()).clickMenuItem(R.id.actionCreateTable);
        ActivityController<HeartsMainActivity> table = followStartedActivity(create, HeartsMainActivity.class);
        MultiplayerState state = DependencyInjector.getObjectWithGlobalId("MultiplayerState");
        assertTrue(runUntil(() -> state.getCurrentTable() != null, 60000));
        return table;
    }

    /**
     * Another player comes online at the stand-ins and sits down at the app's table.
     */
    static StandInPlayer seatAnotherPlayer(String name) throws Exception {
        MultiplayerState state = DependencyInjector.getObjectWithGlobalId("MultiplayerState");
        StandInPlayer player = new StandInPlayer(StandInServers.getRunning(), name).goOnline();
        player.send("join table", new JsonObject().put("tableUuid", state.getCurrentTable().getUuid()));
        player.await("table joined");
        assertTrue(runUntil(() -> state.getCurrentTable().getPlayers().size() == 2, 60000));
        return player;
    }

    static ChatFragment openChat(ActivityController<HeartsMainActivity> table) throws InterruptedException {
        table.get().findViewById(R.id.buttonChat).performClick();
        run(1000);
        ChatFragment chat = (ChatFragment)table.get().getSupportFragmentManager().findFragmentByTag("ChatFragment");
        assertTrue(chat.isResumed());
        return chat;
    }

    static List<View> phraseButtons(ChatFragment chat) {
        List<View> buttons = new ArrayList<>();
        android.view.ViewGroup layout = chat.getView().findViewById(R.id.layoutCannedButtons);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getId() != R.id.buttonEnableChat) {
                buttons.add(layout.getChildAt(i));
            }
        }
        return buttons;
    }

    static List<String> shownMessages(ListView list) {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            messages.add(((TextView)list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return messages;
    }
}
