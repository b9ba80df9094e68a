/*
 * Drives the multiplayer room and game servers over real TLS sockets with hand-built protocol
 * messages, and checks each reply step by step. setUp loads the TLS material and starts the
 * servers on the loopback address. Each test opens clients through connect, which records them so
 * tearDown can close every socket before stopping the servers. Each RawClient decodes incoming
 * bytes on its own daemon thread into a shared list, and the test thread removes messages from
 * that list by name with await or poll, so replies can be taken in any order. join builds the
 * signed join payload that both servers check.
 */
package com.ixdaria.stubs.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galroren.hash.Md5Hasher;
import com.galroren.json.JsonObject;
import com.galroren.security.HmacSha256Signer;
import com.galroren.security.SecurityUtil;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.ProtocolDecoder;
import com.ixdaria.multiplayer.ProtocolEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two clients speak the wire protocol (the project's ProtocolEncoder/ProtocolDecoder over TLS)
 * with the stand-in room and game servers: a table with browsing and table updates, chat, player
 * statuses, an invitation, the start of a game with AI players, a reconnect that gets the missed
 * messages again, and a player who leaves and whose seat goes to the AI.
 */
public class MultiplayerServersProtocolTest {

    /**
     * Upper bound in milliseconds for await. RawClient also derives its socket read timeout from
     * it (four times, 60000 ms), so a silent server ends the reader thread only well after any
     * await has failed.
     */
    private static final long WaitMillis = 15000;

    private StandInTls tls;
    private AccountStore accounts;
    private MultiplayerServers servers;
    /**
     * Every client opened through connect, so tearDown can close all of them even when an
     * assertion fails midway.
     */
    private final List<RawClient> clients = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        tls = StandInTls.load();
        accounts = new AccountStore();
        servers = new MultiplayerServers(accounts, ApiKeys.load(), tls.getServerContext());
        // Binding to loopback keeps the servers on this machine; getRoomServerHostPort and the
        // switch server reply give the addresses clients connect to.
        servers.start(InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() {
        // Sockets are closed before the servers stop, which ends each reader thread through an
        // IOException or end of stream.
        for (RawClient client : clients) {
            client.close();
        }
        servers.stop();
    }

    @Test
    public void tableChatStatusesInvitationAndAGameWithAReconnect() throws Exception {
        // Two accounts in the same store, each with its own authentication token. The random
        // client UUIDs are echoed back on acceptance and later identify the seats in playerInfos.
        AccountStore.Login alice = accounts.login("facebook", "fb-a", "Alice", null, null, true, "Alice", "hearts");
        AccountStore.Login bob = accounts.login("facebook", "fb-b", "Bob", null, null, true, "Bob", "hearts");
        String aliceUuid = UUID.randomUUID().toString();
        String bobUuid = UUID.randomUUID().toString();
        String roomServer = servers.getRoomServerHostPort();

        // A join with another user's token is refused.
        RawClient impostor = connect(roomServer);
        // The userId is alice's but the token is bob's, so the server has to check the pair and
        // not just the token. The refusal still arrives as a send data message, and its type says
        // rejected.
        impostor.send("join server", join(alice.user.id, bob.authenticationToken, UUID.randomUUID().toString(), null, false, 0));
        assertEquals("joinServerRejected", impostor.await("send data").getParameterJson().getString("type"));

        RawClient a = connect(roomServer);
        a.send("join server", join(alice.user.id, alice.authenticationToken, aliceUuid, null, false, 0));
        // Acceptance also comes as send data; its serverType names the server and its clientUuid
        // must echo the one in the join.
        JsonObject accepted = a.await("send data").getParameterJson();
        assertEquals("joinServerAccepted", accepted.getString("type"));
        assertEquals("RoomServer", accepted.getString("serverType"));
        assertEquals(aliceUuid, accepted.getString("clientUuid"));

        RawClient b = connect(roomServer);
        b.send("join server", join(bob.user.id, bob.authenticationToken, bobUuid, null, false, 0));
        assertEquals("joinServerAccepted", b.await("send data").getParameterJson().getString("type"));

        // Alice opens a public table in the lounge; Bob, browsing, sees it and sits down.
        a.send("join room", new JsonObject().put("roomUniqueId", "hearts-lounge"));
        assertEquals("Lounge", new JsonObject(a.await("room joined").getParameterJson().getString("room")).getString("name"));
        // The option keys are the ones the join lists in clientSupportedOptions. The creator is
        // seated South and marked as host.
        a.send("create table", new JsonObject()
                .put("options", new JsonObject().put("losingScore", 100).put("jackOfDiamonds", 0).put("passCards", 1)
                        .put("queenSpadesBreaks", 0).put("shootersChoice", 0))
                .put("publicGame", true));
        JsonObject table = tableOf(a.await("table joined"));
        String tableUuid = table.getString("tableUuid");
        assertTrue(table.getBoolean("available"));
        assertTrue(table.getJsonObject("players").getJsonObject("South").getBoolean("isHost"));

        b.send("join room", new JsonObject().put("roomUniqueId", "hearts-lounge"));
        b.await("room joined");
        // Browsing makes the server push a table update for the open public table, which is how b
        // learns the tableUuid without being told.
        b.send("start browsing", new JsonObject());
        assertEquals(tableUuid, tableOf(b.await("table update")).getString("tableUuid"));
        b.send("join table", new JsonObject().put("tableUuid", tableUuid));
        // b gets table joined with two players listed, while a gets a table update showing b
        // seated West.
        assertEquals(2, tableOf(b.await("table joined")).getJsonObject("players").keySet().size());
        assertEquals("Bob", tableOf(a.await("table update")).getJsonObject("players").getJsonObject("West").getString("name"));

        // Chat goes to the others at the table, not back to the sender.
        a.send("chat", new JsonObject().put("message", "Hello").put("uniqueId", "chat-1"));
        JsonObject chat = b.await("chat").getParameterJson();
        assertEquals("Alice", chat.getString("sender"));
        assertEquals(Long.toString(alice.user.id), chat.getString("senderId"));
        assertEquals("Hello", chat.getString("message"));
        assertEquals("chat-1", chat.getString("uniqueId"));

        // Player statuses, from who is connected.
        b.send(new GameMessage("get player statuses", new JsonObject().put("type", "playerStatuses"),
                (alice.user.id + ",999").getBytes(StandardCharsets.UTF_8)));
        GameMessage statuses = b.await("send data");
        assertEquals("playerStatuses", statuses.getParameterJson().getString("type"));
        JsonObject payload = new JsonObject(new String(statuses.getPayload(), StandardCharsets.UTF_8));
        JsonObject aliceStatus = payload.getJsonObject(Long.toString(alice.user.id));
        assertEquals("waiting", aliceStatus.getString("state"));
        assertEquals(tableUuid, aliceStatus.getString("tableUuid"));
        assertEquals("Lounge", aliceStatus.getString("roomName"));
        // Four seats minus the two taken gives 2 slots available.
        assertEquals(2, aliceStatus.getInt("slotsAvailable"));
        assertEquals("offline", payload.getJsonObject("999").getString("state"));

        // An invitation reaches an invited player who is connected.
        a.send("invite friends", new JsonObject().put("userIds", Long.toString(bob.user.id))
                .put("roomUniqueId", "hearts-lounge").put("tableUuid", tableUuid));
        JsonObject push = b.await("push notification").getParameterJson();
        assertEquals(alice.user.id, push.getJsonObject("invite").getLong("uid"));
        assertEquals(tableUuid, push.getJsonObject("invite").getString("tid"));
        assertTrue(push.getJsonObject("aps").getString("alert").contains("Alice"));

        // Checked only after several round trips, so an echoed chat would have had time to arrive;
        // poll allows 500 ms more.
        assertNull("no chat back to the sender", a.poll("chat"));

        // Both ready: the game starts on the game server, with AI players in the empty seats.
        a.send("ready to start", new JsonObject().put("readyToStart", "true"));
        b.send("ready to start", new JsonObject().put("readyToStart", "true"));
        JsonObject switchServer = a.await("switch server").getParameterJson();
        assertEquals("GameServer", switchServer.getString("serverType"));
        String gameUuid = switchServer.getString("pendingGameUuid");
        assertEquals(gameUuid, b.await("switch server").getParameterJson().getString("pendingGameUuid"));
        // The game server address is taken from the reply, not from servers, so the test follows
        // it the way a client would.
        String gameServer = switchServer.getString("serverHost") + ":" + switchServer.getInt("serverPort");

        RawClient a2 = connect(gameServer);
        // The game server join adds gameUuid, which ties the connection to the pending game;
        // reconnect false and ack 0 mean nothing has been seen yet.
        a2.send("join server", join(alice.user.id, alice.authenticationToken, aliceUuid, gameUuid, false, 0));
        assertEquals("joinServerAccepted", a2.await("send data").getParameterJson().getString("type"));
        RawClient b2 = connect(gameServer);
        b2.send("join server", join(bob.user.id, bob.authenticationToken, bobUuid, gameUuid, false, 0));
        assertEquals("joinServerAccepted", b2.await("send data").getParameterJson().getString("type"));

        // Game messages are numbered from 1: start game is 1, game state 2, game deck 3 and the
        // first AI action 4. The reconnect below relies on these numbers.
        GameMessage startGame = a2.await("start game");
        assertEquals(1L, (long)startGame.getSequenceNumber());
        JsonObject playerInfos = new JsonObject(startGame.getParameterJson().getString("playerInfos"));
        assertEquals(aliceUuid, playerInfos.getJsonObject("South").getString("clientUuid"));
        assertEquals(bobUuid, playerInfos.getJsonObject("West").getString("clientUuid"));
        String state = new String(a2.await("game state").getPayload(), StandardCharsets.UTF_8);
        assertTrue(state.contains("HeartsGame"));
        GameMessage deck = a2.await("game deck");
        assertEquals(3L, (long)deck.getSequenceNumber());
        // The two AI players pass their cards at once.
        GameMessage aiAction = a2.await("game action");
        assertEquals(4L, (long)aiAction.getSequenceNumber());
        // The second AI pass is taken as well, and b2 is checked to get its own deck.
        a2.await("game action");
        b2.await("game deck");

        // Alice's connection drops; she reconnects, having seen up to the game state: the rest
        // comes again.
        a2.close();
        RawClient a3 = connect(gameServer);
        // Here reconnect is true with ack 2, meaning messages up to sequence number 2 (the game
        // state) were seen. The server resends from 3: the deck, then the AI action, whose payload
        // must match the one first sent.
        a3.send("join server", join(alice.user.id, alice.authenticationToken, aliceUuid, gameUuid, true, 2));
        assertEquals("joinServerAccepted", a3.await("send data").getParameterJson().getString("type"));
        assertEquals(3L, (long)a3.await("game deck").getSequenceNumber());
        GameMessage resentAction = a3.await("game action");
        assertEquals(4L, (long)resentAction.getSequenceNumber());
        assertEquals(new String(aiAction.getPayload(), StandardCharsets.UTF_8), new String(resentAction.getPayload(), StandardCharsets.UTF_8));

        // Alice leaves the game: the AI plays her seat, and Bob is told.
        a3.send("leave game", new JsonObject().put("seq", 1));
        JsonObject switched = b2.await("player switched to ai").getParameterJson();
        assertEquals("South", switched.getString("position"));
        assertFalse(switched.getString("name").isEmpty());
        JsonObject remaining = new JsonObject(b2.await("update players").getParameterJson().getString("playerInfos"));
        assertEquals(1, remaining.keySet().size());
        assertTrue(remaining.has("West"));

        // Chat in the game goes to the others too.
        b2.send("chat", new JsonObject().put("message", "Bye").put("uniqueId", "chat-2"));
        // a3 has left the game, so although its socket is still open it must get no chat from b2
        // within poll's 500 ms.
        assertNull(a3.poll("chat"));
    }

    /**
     * Every client goes through here so tearDown can close it. The client context trusts the
     * servers' certificate.
     */
    private RawClient connect(String hostPort) throws IOException {
        RawClient client = new RawClient(tls.getClientContext(), hostPort);
        clients.add(client);
        return client;
    }

    /**
     * Table details arrive as a JSON string inside the table parameter, so they are parsed a
     * second time.
     */
    private static JsonObject tableOf(GameMessage message) {
        return new JsonObject(message.getParameterJson().getString("table"));
    }

    /**
     * A "join server" as ServerConnection builds and signs it.
     */
    private static JsonObject join(long userId, String token, String clientUuid, String gameUuid, boolean reconnect, long ack) {
        // All values go in as strings. signature and ack are added to the result only after sign
        // has run over this map, so neither is part of what is signed.
        Map<String, Object> payload = new HashMap<>();
        payload.put("userId", Long.toString(userId));
        payload.put("clientUuid", clientUuid);
        payload.put("appPlatform", "android");
        payload.put("appGroupName", "hearts");
        payload.put("appUniqueId", "com.ixdaria.hearts");
        payload.put("appVersion", "1.0");
        payload.put("deviceUniqueId", "device-" + clientUuid);
        payload.put("clientSupportedOptions", "publicGame,rated,losingScore,jackOfDiamonds,passCards,queenSpadesBreaks,shootersChoice");
        payload.put("publicKey", "API_PUBLIC_KEY_PLACEHOLDER");
        payload.put("supportsReconnect", "true");
        payload.put("reconnect", Boolean.toString(reconnect));
        payload.put("userAuthenticationToken", token);
        payload.put("protocolVersion", "13");
        // One clock reading feeds both the payload entry and the sign call, so the two always
        // agree.
        long timestamp = System.currentTimeMillis();
        payload.put("timestamp", Long.toString(timestamp));
        // Only game server joins carry gameUuid; room server joins leave the key out rather than
        // send null.
        if (gameUuid != null) {
            payload.put("gameUuid", gameUuid);
        }

        String signature = SecurityUtil.sign(new HmacSha256Signer(), new Md5Hasher(), payload, timestamp,
                "API_PUBLIC_KEY_PLACEHOLDER", "API_PRIVATE_KEY_PLACEHOLDER");

        // ack is the last sequence number the client has seen; the reconnect in the test shows the
        // server resending everything after it.
        return new JsonObject(payload).put("signature", signature).put("ack", ack);
    }

    /**
     * One client connection: writes with ProtocolEncoder, reads with ProtocolDecoder on a thread of
     * its own, keeps what arrives (heartbeats aside) until asked for.
     */
    private static class RawClient {
        private final SSLSocket socket;
        private final ProtocolEncoder encoder = new ProtocolEncoder();
        /**
         * Shared between the reader thread and the test thread. Every access holds its monitor,
         * and notifyAll wakes a waiting take.
         */
        private final List<GameMessage> received = new ArrayList<>();

        RawClient(SSLContext context, String hostPort) throws IOException {
            String[] parts = hostPort.split(":");
            socket = (SSLSocket)context.getSocketFactory().createSocket();
            // Five second connect timeout; the TLS handshake itself runs on the first read or
            // write.
            socket.connect(new InetSocketAddress(parts[0], Integer.parseInt(parts[1])), 5000);
            socket.setSoTimeout((int)WaitMillis * 4);

            // A daemon reader, so a thread blocked in read cannot keep the JVM alive after the
            // tests.
            Thread reader = new Thread(this::read, "raw-client-reader");
            reader.setDaemon(true);
            reader.start();
        }

        private void read() {
            ProtocolDecoder decoder = new ProtocolDecoder();
            // A single decoder serves the whole connection. Each read chunk is handed to it, and
            // it may yield several messages or none.
            byte[] buffer = new byte[16384];
            try {
                InputStream in = socket.getInputStream();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    for (GameMessage message : decoder.decode(ByteBuffer.wrap(buffer, 0, count))) {
                        // Heartbeats are dropped, so they never fill the list or show up in a
                        // failure's dump of what was received.
                        if (!message.getName().equals("heartbeat")) {
                            synchronized (received) {
                                received.add(message);
                                received.notifyAll();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }

        void send(String name, JsonObject params) throws IOException {
            send(new GameMessage(name, params, null));
        }

        void send(GameMessage message) throws IOException {
            // The encoded message is written in full and then flushed, so it leaves at once rather
            // than waiting in a buffer.
            socket.getOutputStream().write(encoder.encode(message));
            socket.getOutputStream().flush();
        }

        /**
         * The first message of that name that has come or comes within the wait.
         */
        GameMessage await(String name) throws InterruptedException {
            GameMessage message = take(name, WaitMillis);
            // On a timeout, the failure message lists whatever else arrived, which reveals a reply
            // that came under an unexpected name.
            if (message == null) {
                fail("No '" + name + "' came; received: " + received);
            }
            return message;
        }

        /**
         * A message of that name within a short while, or null.
         */
        GameMessage poll(String name) throws InterruptedException {
            // Returns null when nothing of that name arrives within 500 ms, for checking that a
            // message does not come.
            return take(name, 500);
        }

        /**
         * Messages with other names stay in the list for later calls; only the first match in
         * arrival order is removed.
         */
        private GameMessage take(String name, long waitMillis) throws InterruptedException {
            long deadline = System.currentTimeMillis() + waitMillis;
            synchronized (received) {
                while (true) {
                    Iterator<GameMessage> i = received.iterator();
                    while (i.hasNext()) {
                        GameMessage message = i.next();
                        if (message.getName().equals(name)) {
                            i.remove();
                            return message;
                        }
                    }

                    // The time left is recomputed each round, because wait can return early, for
                    // example on notifyAll for another name. With 15000 ms and a wake after 4000,
                    // the next wait is about 11000.
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return null;
                    }
                    received.wait(left);
                }
            }
        }

        void close() {
            try {
                // Closing also ends the reader thread, whose read then fails or returns end of
                // stream.
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }
}
