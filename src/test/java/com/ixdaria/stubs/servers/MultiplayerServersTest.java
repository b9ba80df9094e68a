/*
 * Runs the app's multiplayer client under Robolectric against the multiplayer servers on loopback,
 * and plays whole Hearts games to their result. setUp starts the servers and swaps the default SSL
 * context for one that trusts them. It then registers in DependencyInjector every object the
 * client looks up, including proxies for the UI and activity monitor delegates, before
 * MultiplayerObjectFactory builds the client. Each test joins the room server, reaches a table by
 * hand or through a pool, and playToTheResult waits on MultiplayerState while waitFor keeps
 * running the main looper, where posted game steps and SeatDriver run. tearDown disconnects, stops
 * the servers and restores the previous SSL context.
 */
package com.ixdaria.stubs.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galroren.exception.LoggingExceptionHandler;
import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.model.User;
import com.ixdaria.accountclient.util.AccountUtils;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.SharedPreferencesAppKeyValueStore;
import com.ixdaria.android.analytics.LoggingAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.ai.HeartsAIEngine;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.multiplayer.HeartsMultiplayerDelegate;
import com.ixdaria.multiplayer.MultiplayerActivityMonitorDelegate;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerDelegate;
import com.ixdaria.multiplayer.MultiplayerObjectFactory;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.ServerConnections;
import com.ixdaria.multiplayer.state.MatchmakingPoolInfo;
import com.ixdaria.multiplayer.state.PlayerResultInfo;
import com.ixdaria.multiplayer.state.RoomInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The project's multiplayer client (ServerConnections, MessageFactory and the handlers, as
 * MultiplayerObjectFactory wires them, with the Hearts delegate) plays a casual game against the
 * stand-in room and game servers on this machine. The test stands in for the game screen: it
 * starts the game it is handed, reports the remote seats as waiting (so their relayed actions are
 * played) and plays the local seat with the Hearts AI.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultiplayerServersTest {

    /**
     * One limit for a whole test: every waitFor in it shares the same deadline rather than getting
     * a fresh one per step.
     */
    private static final long TimeLimitMillis = 60000;

    private MultiplayerServers servers;
    private AccountStore accounts;
    private AccountStore.Login login;
    private ServerConnections connections;
    private MultiplayerController<?> controller;
    private MultiplayerState state;
    /**
     * Kept so tearDown can restore the process-wide default, and later tests are not left trusting
     * these servers.
     */
    private SSLContext previousDefaultSslContext;
    private NotificationCenter notificationCenter;
    /**
     * Filled by the UI proxy from every displayAlert call; playToTheResult requires it to stay
     * empty.
     */
    private final List<String> alerts = new ArrayList<>();
    /**
     * Set by the proxy's startNewGame, then checked to be the same object that the state holds.
     */
    private CardGame<?, ?> startedGame;
    private SeatDriver seatDriver;

    @Before
    public void setUp() throws Exception {
        // Reset first so nothing registered by an earlier test can be looked up; tearDown resets
        // again.
        DependencyInjector.reset();
        AndroidUtils.setContext(RuntimeEnvironment.getApplication());

        // The stand-ins as StandInServers runs them: its TLS identity, key pairs and account store,
        // with a signed-in user.
        StandInTls tls = StandInTls.load();
        accounts = new AccountStore();
        login = accounts.login("facebook", "fb-7", "Player Seven", null, null, true, "Player Seven", "hearts");
        servers = new MultiplayerServers(accounts, ApiKeys.load(), tls.getServerContext());
        servers.start(InetAddress.getLoopbackAddress());

        // The client's TLS (a release build: the default SSL context, host name checked) trusts
        // the stand-ins' certificate.
        previousDefaultSslContext = SSLContext.getDefault();
        SSLContext.setDefault(tls.getClientContext());

        notificationCenter = new SequentialNotifyingNotificationCenter();
        DependencyInjector.registerObject(notificationCenter, "NotificationCenter");
        DependencyInjector.registerObject(new LoggingAnalytics(), "Analytics");
        DependencyInjector.registerObject(new LoggingExceptionHandler(), "ExceptionHandler");
        // Constructed for what its constructor does, without keeping a reference, as are
        // AccountUtils and TestAccountService below.
        new AppConfig("http://127.0.0.1/config.json");
        SharedPreferencesAppKeyValueStore keyValueStore = new SharedPreferencesAppKeyValueStore();
        keyValueStore.setSharedPreferences(RuntimeEnvironment.getApplication().getSharedPreferences("multiplayer-test", Context.MODE_PRIVATE));
        DependencyInjector.registerObject(keyValueStore, "KeyValueStore");

        new AccountUtils();
        new TestAccountService(login.user.id, login.authenticationToken);
        DependencyInjector.registerObject(uiDelegate(), "MultiplayerUIDelegate");
        // Every activity monitor method answers false when it returns boolean and null otherwise.
        DependencyInjector.registerObject(Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MultiplayerActivityMonitorDelegate.class }, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? false : null), "MultiplayerActivityMonitorDelegate");

        // Built only after everything above is registered, and before the Hearts delegate and the
        // current activity.
        MultiplayerObjectFactory.createObjects();
        new HeartsMultiplayerDelegate();

        // Handlers that touch the UI wait for a current activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DependencyInjector.registerObject(activity, "CurrentActivity");
    }

    @After
    public void tearDown() {
        // connections is set only once a test reaches joinRoomServer, hence the null check. Both
        // connections are closed before the servers stop.
        if (connections != null) {
            connections.getGameServerConnection().disconnect();
            connections.getRoomServerConnection().disconnect();
        }
        if (servers != null) {
            servers.stop();
        }
        if (previousDefaultSslContext != null) {
            SSLContext.setDefault(previousDefaultSslContext);
        }
        DependencyInjector.reset();
    }

    @Test
    public void playsACasualGameAtANewTableToItsResult() throws Exception {
        long deadline = System.currentTimeMillis() + TimeLimitMillis;
        joinRoomServer(deadline);

        controller.browseRooms();
        // Rooms arrive asynchronously; waitFor keeps running the main looper so the client's
        // handlers can fill the state.
        waitFor("rooms", () -> state.getCurrentRooms() != null && !state.getCurrentRooms().isEmpty(), deadline);
        RoomInfo room = state.getCurrentRooms().get(0);
        assertFalse(room.isFull());

        controller.joinRoom(room.getUniqueId());
        waitFor("the room", () -> state.getCurrentRoom() != null, deadline);
        assertEquals(room.getUniqueId(), state.getCurrentRoom().getUniqueId());

        Map<String, Object> options = new HashMap<>();
        options.put("losingScore", 50);
        options.put("jackOfDiamonds", 0);
        options.put("passCards", 1);
        options.put("queenSpadesBreaks", 0);
        options.put("shootersChoice", 0);
        // Same option keys a join lists as supported; a losingScore of 50 rather than 100 lets the
        // game end sooner.
        controller.createTable(options, false);
        waitFor("the new table", () -> state.getCurrentTable() != null, deadline);
        assertTrue(state.getCurrentTable().getSelfPlayer().isHost());
        assertEquals(1, state.getCurrentTable().getPlayers().size());

        // Alone at the table: the three empty seats go to the AI.
        controller.readyToStart();
        // readyToStart alone is enough, since nobody else sits at the table.
        for (PlayerResultInfo result : playToTheResult(deadline)) {
            // A casual game: no rating changes.
            assertEquals(0, result.getRatingChange());
        }

        // The table is open again once the game is over.
        waitFor("the table after the game", () -> !state.getCurrentTable().isActiveGame(), deadline);
    }

    @Test
    public void playsARatedPoolGameToItsResult() throws Exception {
        long deadline = System.currentTimeMillis() + TimeLimitMillis;
        joinRoomServer(deadline);

        controller.browsePools();
        waitFor("pools", () -> state.getCurrentPools() != null && !state.getCurrentPools().isEmpty(), deadline);
        Map<String, Object> poolOptions = null;
        for (MatchmakingPoolInfo pool : state.getCurrentPools()) {
            // Pool options hold Integer values, so they are compared with equals. If several pools
            // match, the last one in the list is used.
            if (Integer.valueOf(1).equals(pool.getOptions().get("rated")) && Integer.valueOf(50).equals(pool.getOptions().get("losingScore"))) {
                poolOptions = pool.getOptions();
            }
        }
        assertNotNull(poolOptions);

        controller.joinPool(poolOptions);
        waitFor("the pool", () -> state.getCurrentPoolOptions() != null, deadline);
        // Once the pool is joined, the awaited options are cleared, so null here shows the join
        // has completed.
        assertEquals(null, state.getAwaitingJoinPoolOptions());

        // Nobody else waits: after a few seconds the pool seats this player with three AI players.
        waitFor("the matchmaking table", () -> state.getCurrentTable() != null, deadline);
        assertTrue(state.getCurrentTable().isMatchmaking());

        int ratingChange = 0;
        // Only the self result is checked against the rating: the rating reported must be the
        // initial rating plus the change. For a change of +12, the rating is InitialRating + 12.
        for (PlayerResultInfo result : playToTheResult(deadline)) {
            if (result.getPlayerInfo().isSelf()) {
                ratingChange = result.getRatingChange();
                assertEquals(AccountStore.InitialRating + ratingChange, result.getPlayerInfo().getRating());
            }
        }

        // The account store keeps the new rating; the game cost a token.
        assertEquals(Integer.valueOf(AccountStore.InitialRating + ratingChange), accounts.getRating(login.user.id));
        // Exactly one token spent from MaxRegeneratedTokens.
        assertEquals(AccountStore.MaxRegeneratedTokens - 1, accounts.getAvailableTokens(login.user.id));
    }

    /**
     * Connects the room server connection, as MultiplayerConnectionController does with the
     * config's RoomServerHostPortPairs entry.
     */
    private void joinRoomServer(long deadline) throws InterruptedException {
        // Looked up after createObjects in setUp, so these are the objects the factory registered.
        connections = DependencyInjector.getObjectWithGlobalId("ServerConnections");
        controller = DependencyInjector.getObjectWithGlobalId("MultiplayerController");
        state = DependencyInjector.getObjectWithGlobalId("MultiplayerState");
        MultiplayerDelegate<?, ?> delegate = DependencyInjector.getObjectWithGlobalId("MultiplayerDelegate");
        // Observers are held weakly: the field keeps the driver.
        seatDriver = new SeatDriver(delegate, state);
        // The notification center calls the driver's actionRequested method for each
        // PlayerDidReceiveActionRequestNotification.
        notificationCenter.addObserver(seatDriver, "actionRequested", "PlayerDidReceiveActionRequestNotification");

        String[] hostPort = servers.getRoomServerHostPort().split(":");
        // Only the room server is connected by hand; the game server connection follows the switch
        // server message on its own, which playToTheResult waits for.
        connections.getRoomServerConnection().connect(hostPort[0], Integer.parseInt(hostPort[1]));
        waitFor("the room server's acceptance", () -> connections.getRoomServerConnection().isConnected(), deadline);
    }

    /**
     * From "switch server" on: the game server, start game, game state, a deck per hand, every
     * seat's actions, and the result, which must agree with the client's own game.
     */
    private List<PlayerResultInfo> playToTheResult(long deadline) throws InterruptedException {
        waitFor("the game server's acceptance", () -> connections.getGameServerConnection().isConnected(), deadline);
        waitFor("the game state", () -> state.getGame() != null, deadline);
        assertTrue(state.getGame().isMultiplayer());
        // Same object the UI proxy was handed, so the game being played is the one the client
        // started.
        assertEquals(state.getGame(), startedGame);
        // A single entry in playerInfos, the only human; the other three seats are AI players.
        assertEquals(1, state.getPlayerInfos().size());
        HeartsGame game = (HeartsGame)state.getGame();
        Player self = game.playerWithPosition(state.getPlayerPosition());
        assertTrue(self instanceof CardGameUIHumanPlayer);
        for (Player player : game.getPlayers()) {
            assertTrue(player == self || (player instanceof CardGameAsynchronousAIPlayer && player.isAi()));
        }

        // A hand exists once the first deck arrives. The result then needs every seat to act,
        // which SeatDriver handles on the main looper.
        waitFor("the first deck", () -> game.getCurrentHand() != null, deadline);
        waitFor("the game result", () -> state.getPlayerResults() != null, deadline);

        assertTrue(game.isGameOver());
        List<PlayerResultInfo> results = state.getPlayerResults();
        assertEquals(4, results.size());
        boolean selfFound = false;
        for (PlayerResultInfo result : results) {
            // The server's game and the client's came to the same end.
            Player player = game.playerWithPosition(result.getPlayerInfo().getPosition());
            // For each result, the client's local game must agree on whether the player at that
            // position won.
            assertEquals(game.playerDidWin(player), result.isWonGame());
            selfFound |= result.getPlayerInfo().isSelf();
        }
        assertTrue(selfFound);
        // An alert means the client showed an error during play; the recorded alerts become the
        // failure message.
        assertTrue(alerts.toString(), alerts.isEmpty());

        return results;
    }

    /**
     * Polls every 2 ms. Each round idles the main looper so that tasks posted by the client, the
     * proxy and SeatDriver can run and change the state being checked.
     */
    private void waitFor(String what, BooleanSupplier condition, long deadline) throws InterruptedException {
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }

    /**
     * Only what the client calls during a game: the game to start, alerts to record.
     */
    private MultiplayerUiDelegate<?> uiDelegate() {
        // Methods other than startNewGame and the displayAlert ones do nothing, returning false
        // for boolean and null otherwise.
        return (MultiplayerUiDelegate<?>)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MultiplayerUiDelegate.class }, (proxy, method, args) -> {
                    if (method.getName().equals("startNewGame")) {
                        startedGame = (CardGame<?, ?>)args[0];
                        // startGame is posted to the main looper rather than called inside the
                        // proxy, so it runs the next time waitFor idles the looper.
                        new Handler(Looper.getMainLooper()).post(() -> startedGame.startGame());
                    } else if (method.getName().startsWith("displayAlert")) {
                        // Records the first two arguments joined by a colon.
                        alerts.add(args[0] + ": " + args[1]);
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    /**
     * What the game screen does when a player is asked to act: a remote seat is reported as
     * waiting (its relayed action is then played), the local seat plays the Hearts AI's choice.
     */
    public static class SeatDriver {
        private final MultiplayerDelegate<?, ?> delegate;
        private final MultiplayerState state;

        SeatDriver(MultiplayerDelegate<?, ?> delegate, MultiplayerState state) {
            this.delegate = delegate;
            this.state = state;
        }

        /**
         * Called by name through the notification center, so it must stay public with this
         * signature.
         */
        public void actionRequested(final Notification notification) {
            // Notifications about any other game object are ignored, including those that arrive
            // before the state holds a game.
            if (notification.getObject() != state.getGame()) {
                return;
            }

            final HeartsGame game = (HeartsGame)notification.getObject();
            final Player player = (Player)notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerKey);

            // The response is posted to the main looper instead of being made inside the
            // notification call, so it runs after the request has been delivered.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (player instanceof CardGameAsynchronousAIPlayer) {
                    delegate.playerIsAwaitingPlayInUI(player);
                } else {
                    CardGameUIHumanPlayer<?> human = (CardGameUIHumanPlayer<?>)player;
                    // The candidates are the available actions plus a PlayCardAction for each
                    // playable card. The Easy-level Hearts AI picks one, and the game plays it for
                    // the local seat.
                    List<Action> actions = new ArrayList<>(human.getAvailableActions());
                    for (Card card : human.getPlayableCards()) {
                        actions.add(new PlayCardAction(card));
                    }

                    HeartsAIEngine engine = new HeartsAIEngine();
                    engine.setPlayer(human);
                    engine.setAiLevel(AiLevel.Easy);
                    game.playAction(engine.chooseBestActionInGame(game, actions));
                }
            });
        }
    }

    /**
     * The user that signed in to the account store.
     */
    static class TestAccountService extends AccountService {
        private final long userId;
        private final String authenticationToken;

        TestAccountService(long userId, String authenticationToken) {
            super("test", null, "hearts", "com.ixdaria.hearts", "1.0", "15");
            this.userId = userId;
            this.authenticationToken = authenticationToken;
        }

        @Override
        public User getCurrentUser() {
            Map<String, Object> user = new HashMap<>();
            user.put("username", "player" + userId);
            user.put("displayName", "Player Seven");
            user.put("serviceAccounts", new HashMap<String, Object>());
            user.put("appGroupUsers", new HashMap<String, Object>());
            // User takes an int id, so the long id is cast down; the match with the account store
            // holds only for ids within int range.
            return new User((int)userId, user);
        }

        @Override
        public String getAccountDeviceUuid() {
            return "device-1";
        }

        @Override
        public String getCurrentUserAuthenticationToken() {
            // Returns the token the account store issued, so the join the client builds for this
            // user passes the server's token check.
            return authenticationToken;
        }
    }
}
