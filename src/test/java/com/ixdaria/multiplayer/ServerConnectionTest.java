/*
 * Drives ServerConnection against sockets on the loopback address inside the test, with
 * Robolectric supplying the Android main looper that the connection's work runs on. setUp rebuilds
 * the dependency registry before every test with a sequential notification center, logging
 * analytics, a logging exception handler and an AppConfig, because connections look these up by
 * id. tearDown puts back the default TLS context that the TLS test replaces. One test checks
 * sequence and acknowledgement numbering with no socket at all. The others start a scripted server
 * thread that speaks the line framing through readLine, readMessage and write, while the test
 * thread pumps the main looper until the connection has reacted and then asserts on what the
 * server queued.
 */
package com.ixdaria.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.model.User;
import com.ixdaria.accountclient.util.AccountUtils;
import com.ixdaria.android.AndroidSocket;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.analytics.LoggingAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.multiplayer.HeartsMultiplayerDelegate;
import com.ixdaria.multiplayer.handler.MessageHandler;
import com.ixdaria.multiplayer.handler.SendDataMessageHandler;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;
import com.galroren.exception.LoggingExceptionHandler;
import com.galroren.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs in a plain Application: only the objects a server connection needs are made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerConnectionTest {

    /**
     * Used both to open the packaged key store and to unlock its key, so it has to match the
     * password the resource was created with.
     */
    private static final char[] TestKeyStorePassword = "test-only".toCharArray();

    private NotificationCenter notificationCenter;
    /**
     * Holds the JVM-wide default SSL context while a test has replaced it; when it is null,
     * tearDown leaves the default alone.
     */
    private SSLContext previousDefaultSslContext;

    @Before
    public void setUp() {
        // Clears registrations left by earlier tests, so each test starts with only the objects
        // registered below.
        DependencyInjector.reset();
        AndroidUtils.setContext(RuntimeEnvironment.getApplication());

        notificationCenter = new SequentialNotifyingNotificationCenter();
        DependencyInjector.registerObject(notificationCenter, "NotificationCenter");
        DependencyInjector.registerObject(new LoggingAnalytics(), "Analytics");
        DependencyInjector.registerObject(new LoggingExceptionHandler(), "ExceptionHandler");
        // Constructed only for what its constructor does; the instance is not kept.
        new AppConfig("http://127.0.0.1/config.json");
    }

    @After
    public void tearDown() {
        if (previousDefaultSslContext != null) {
            SSLContext.setDefault(previousDefaultSslContext);
        }
        // Resetting again keeps this test's connections and services from leaking into the next
        // test, which matters because the tests register connections under fixed ids.
        DependencyInjector.reset();
    }

    @Test
    public void numbersSentMessagesAndDropsWhatTheServerAcknowledgedOrRepeated() {
        // connect is never called, so each send only goes through numbering and bookkeeping and
        // never reaches a socket.
        ServerConnection connection = new ServerConnection();
        final List<GameMessage> handled = new ArrayList<>();
        connection.setMainMessageHandler(new MessageHandler() {
            @Override
            public void handle(GameMessage message) {
                handled.add(message);
            }
        });
        connection.setSupportsReconnect(true);
        // Starts the numbering afresh: the asserts below expect the first sequenced message to get
        // seq 1 and ack 0.
        connection.resetReconnectState();

        // Without a socket the messages are numbered and kept, then logged as not sent.

        connection.sendMessage(new GameMessage("game action", new JsonObject().put("position", "North"), null));
        connection.sendMessage(new GameMessage("chat", new JsonObject().put("message", "hi"), null));
        GameMessage gameStatus = new GameMessage("game status", new JsonObject(), null);
        gameStatus.setSequenced(false);
        // Being unsequenced, the status message takes no seq and is not kept, so the next
        // sequenced message gets 3, not 4.
        connection.sendMessage(gameStatus);

        // The server has seen the client's message 1 and sends its own message 5, then repeats it.
        connection.handleMessage(new GameMessage("game state", new JsonObject().put("seq", 5).put("ack", 1), null));
        // Same seq 5 again: the repeat does not reach the main handler, which is why handled ends
        // with one entry.
        connection.handleMessage(new GameMessage("game state", new JsonObject().put("seq", 5), null));

        // This gets seq 3, because the status took no number, and ack 5, the server seq just
        // received.
        connection.sendMessage(new GameMessage("ready to start", new JsonObject().put("readyToStart", "true"), null));

        assertEquals(1, handled.size());
        // Unsequenced messages are not kept for resending; message 1 was acknowledged.
        assertEquals(2, connection.unAckedSentMessages.size());
        // The chat was sent before any server message arrived, so it still carries ack 0 although
        // ready to start carries ack 5.
        JsonObject chat = connection.unAckedSentMessages.get(0).getParameterJson();
        assertEquals(2, chat.getLong("seq"));
        assertEquals(0, chat.getLong("ack"));
        JsonObject readyToStart = connection.unAckedSentMessages.get(1).getParameterJson();
        assertEquals(3, readyToStart.getLong("seq"));
        assertEquals(5, readyToStart.getLong("ack"));

        // A copy of a kept message leaves the kept message's numbers in its parameters.
        connection.unAckedSentMessages.get(0).clone();
        assertEquals(2, chat.getLong("seq"));
    }

    @Test
    public void joinsATlsServerAndIsAcceptedBySendData() throws Exception {
        // Server side of TLS: the key store from the test resources feeds a key manager, and the
        // server context uses it with default trust.
        KeyStore serverKeyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("test-server.p12")) {
            serverKeyStore.load(in, TestKeyStorePassword);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(serverKeyStore, TestKeyStorePassword);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagerFactory.getKeyManagers(), null, null);

        // ServerConnection uses the platform's default TLS trust: here it trusts the test certificate.
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store that then holds only the server's certificate,
        // so only that certificate is trusted.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", serverKeyStore.getCertificate("server"));
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagerFactory.getTrustManagers(), null);
        // Saved before replacing it, so tearDown can restore the JVM default even if an assertion
        // fails.
        previousDefaultSslContext = SSLContext.getDefault();
        SSLContext.setDefault(clientContext);

        // Port 0 lets the system choose a free port; backlog 1 and the loopback address keep the
        // listener local to this single client.
        final SSLServerSocket serverSocket = (SSLServerSocket)serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Accept, and the reads below, time out after 10 s, so a client that never arrives or
        // stops talking cannot hang the server thread.
        serverSocket.setSoTimeout(10000);
        final int port = serverSocket.getLocalPort();
        final BlockingQueue<GameMessage> received = new LinkedBlockingQueue<>();

        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = serverSocket.accept()) {
                    socket.setSoTimeout(10000);
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    // Until the client leaves: name, params and payload length on their own
                    // lines; none of these messages has a payload.
                    String name;
                    do {
                        name = readLine(in);
                        JsonObject params = new JsonObject(readLine(in));
                        // The payload-length line is read and ignored; a message with a payload
                        // would throw the reading out of step.
                        readLine(in);
                        received.add(new GameMessage(name, params, null));

                        if (name.equals("join server")) {
                            // The join is answered with a send data message that echoes the
                            // client's clientUuid and gives this listener's own port as the public
                            // port.
                            JsonObject reply = new JsonObject()
                                    .put("type", "joinServerAccepted")
                                    .put("serverType", "RoomServer")
                                    .put("clientUuid", params.getString("clientUuid"))
                                    .put("serverInstanceUuid", "room-instance-1")
                                    .put("serverInstancePublicHost", "127.0.0.1")
                                    .put("serverInstancePublicPort", port);
                            // JsonObject's string form supplies the compact params line, and the 0
                            // line says there is no payload.
                            out.write(("send data\n" + reply + "\n0\n").getBytes(StandardCharsets.UTF_8));
                            out.flush();
                        }
                    } while (!name.equals("leave server"));
                } catch (Exception e) {
                    // Failures are only printed; the test notices them because expected messages
                    // never appear in received.
                    e.printStackTrace();
                }
            }
        });
        server.start();

        // Each of these is constructed and, apart from messageFactory, not kept; only what their
        // constructors do is needed by the connection and its join.
        new AccountUtils();
        new MultiplayerState();
        MessageFactory messageFactory = new MessageFactory();
        new HeartsMultiplayerDelegate();
        new TestAccountService();
        ServerConnection connection = new ServerConnection();
        connection.setServerType("RoomServer");
        DependencyInjector.registerObject(connection, "RoomServerConnection");
        connection.setMainMessageHandler(new SendDataMessageHandler());
        ConnectedObserver observer = new ConnectedObserver();
        // The observer is called through its connectedToServer method when this notification is
        // posted.
        notificationCenter.addObserver(observer, "connectedToServer", "ConnectedToServerNotification");

        try {
            // connect does not wait for the join reply; the connection only progresses while the
            // main looper is pumped below.
            connection.connect("127.0.0.1", port);
            // Sent only once the server has accepted the join.
            connection.sendMessage(messageFactory.createRequestRoomsMessage());

            long deadline = System.currentTimeMillis() + 10000;
            // Loops until the server has queued both messages or 10 s have passed; each round runs
            // the pending main-looper tasks, where the connection handles the server's replies.
            while (received.size() < 2 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            GameMessage joinServer = received.poll(1, TimeUnit.SECONDS);
            assertNotNull(joinServer);
            assertEquals("join server", joinServer.getName());
            JsonObject join = joinServer.getParameterJson();
            // userId 7 and appGroupName hearts match TestAccountService: its user has id 7 and
            // hearts is among its constructor arguments.
            assertEquals("7", join.getString("userId"));
            assertEquals(AndroidUtils.getAppUuid(), join.getString("clientUuid"));
            assertEquals("hearts", join.getString("appGroupName"));
            assertEquals("13", join.getString("protocolVersion"));
            // Recomputes the signature from the received fields, so any change to the signed
            // fields or to the key shows up as a mismatch here.
            assertEquals(expectedJoinSignature(join), join.getString("signature"));

            GameMessage requestRooms = received.poll(1, TimeUnit.SECONDS);
            assertNotNull(requestRooms);
            assertEquals("request rooms", requestRooms.getName());

            assertTrue(connection.isConnected());
            assertFalse(connection.isConnecting());
            // The connected notification carries the connection itself as its object.
            assertEquals(connection, observer.connection);
        } finally {
            // The server loop stops only when it reads leave server, so server.join below waits up
            // to 10 s if none arrives.
            connection.disconnect();
            server.join(10000);
            serverSocket.close();
        }
    }

    @Test
    public void reconnectsAfterADropAndResendsWhatTheServerHadNotAcknowledged() throws Exception {
        // Backlog 2 lets the reconnect attempt queue up while the first session is closing.
        final ServerSocket serverSocket = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        serverSocket.setSoTimeout(10000);
        final BlockingQueue<GameMessage> received = new LinkedBlockingQueue<>();
        // Released by the test thread once the client has handled the server's seq 1, so the reset
        // comes only after that delivery.
        final CountDownLatch drop = new CountDownLatch(1);

        // A game server on plain TCP: the client's messages 1 and 2 arrive, only 1 is acknowledged,
        // the connection drops; the reconnected client is sent message 1 again, then 2.
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Two sessions: the first ends with a reset and the second serves the
                    // reconnect.
                    for (int session = 0; session < 2; session++) {
                        try (Socket socket = serverSocket.accept()) {
                            socket.setSoTimeout(10000);
                            InputStream in = socket.getInputStream();
                            OutputStream out = socket.getOutputStream();
                            // The first message in each session is the client's join server.
                            received.add(readMessage(in));
                            write(out, "send data", new JsonObject().put("type", "joinServerAccepted").put("serverType", "GameServer")
                                    .put("clientUuid", AndroidUtils.getAppUuid()).put("serverInstanceUuid", "game-instance-1")
                                    .put("serverInstancePublicHost", "127.0.0.1").put("serverInstancePublicPort", serverSocket.getLocalPort()));
                            if (session == 0) {
                                received.add(readMessage(in));
                                received.add(readMessage(in));
                                // Acknowledges only the client's seq 1, so chat with seq 2 stays
                                // unacknowledged and must be resent after the reconnect.
                                write(out, "game state", new JsonObject().put("seq", 1).put("ack", 1));
                                // Once the client has it, the connection is reset.
                                drop.await(10, TimeUnit.SECONDS);
                                // Linger on with timeout 0 makes the close at the end of the try
                                // block send a reset instead of a normal close, so the client sees
                                // an abrupt drop, unlike the clean close in the last test.
                                socket.setSoLinger(true, 0);
                            } else {
                                // seq 1 is sent again although the client already handled it; seq
                                // 2 is new, so only seq 2 should reach the handler.
                                write(out, "game state", new JsonObject().put("seq", 1).put("ack", 1));
                                write(out, "game state", new JsonObject().put("seq", 2).put("ack", 1));
                                // Reads the resent chat, then ready to start; after these the
                                // thread exits and server.join returns.
                                received.add(readMessage(in));
                                received.add(readMessage(in));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        server.start();

        // Same framing as the TLS test, but over plain TCP so an ordinary ServerSocket can serve
        // it.
        ServerConnection connection = plainConnection();
        connection.setServerType("GameServer");
        connection.setSupportsReconnect(true);
        DependencyInjector.registerObject(connection, "GameServerConnection");
        final MessageHandler sendData = new SendDataMessageHandler();
        final List<GameMessage> handled = new ArrayList<>();
        // send data goes to the real handler so that the join is accepted; every other message is
        // only recorded.
        connection.setMainMessageHandler(new MessageHandler() {
            @Override
            public void handle(GameMessage message) {
                if (message.getName().equals("send data")) {
                    sendData.handle(message);
                } else {
                    handled.add(message);
                }
            }
        });

        try {
            connection.connect("127.0.0.1", serverSocket.getLocalPort());
            connection.sendMessage(new GameMessage("game action", new JsonObject().put("position", "South"), null));
            connection.sendMessage(new GameMessage("chat", new JsonObject().put("message", "hi"), null));
            // Waits for the server's seq 1 before allowing the reset, so that message is handled
            // in the first session.
            idleUntil(() -> handled.size() == 1);
            drop.countDown();
            // A second handled message can only be seq 2 from the second session, so reaching 2
            // means the reconnect has happened.
            idleUntil(() -> handled.size() == 2);
            connection.sendMessage(new GameMessage("ready to start", new JsonObject().put("readyToStart", "true"), null));
            // The server thread ends after it has read the last two messages of session two, which
            // makes every expected message available in received.
            server.join(10000);

            // join, 1, 2 | join again having seen 1 | 2 resent (1 was acknowledged) | 3
            String[] expected = { "join server -/0 false", "game action 1/0", "chat 2/0", "join server -/1 true", "chat 2/1", "ready to start 3/2" };
            for (String line : expected) {
                GameMessage message = received.poll(1, TimeUnit.SECONDS);
                assertNotNull(line, message);
                JsonObject params = message.getParameterJson();
                // optString returns - when a key is absent, which is how the join lines get "-".
                assertEquals(line, message.getName() + " " + params.optString("seq", "-") + "/" + params.optString("ack", "-")
                        + (message.getName().equals("join server") ? " " + params.getString("reconnect") : ""));
            }
            // The server's message 1, sent again after the reconnect, was handled once.
            assertEquals(2, handled.size());
            // Worked through: seq 1 is handled in session one, the repeated seq 1 is dropped, and
            // seq 2 becomes the second and last entry.
            assertEquals(2L, (long) handled.get(1).getSequenceNumber());
            assertTrue(connection.isConnected());
        } finally {
            connection.disconnect();
            serverSocket.close();
        }
    }

    @Test
    public void aServerThatClosesTheConnectionEndsIt() throws Exception {
        // Backlog 1 is enough because this server never expects a reconnect.
        final ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        serverSocket.setSoTimeout(10000);
        // A room server on plain TCP that accepts the join, then closes the connection cleanly.
        Thread server = new Thread(() -> {
            try (Socket socket = serverSocket.accept()) {
                socket.setSoTimeout(10000);
                readMessage(socket.getInputStream());
                write(socket.getOutputStream(), "send data", new JsonObject().put("type", "joinServerAccepted").put("serverType", "RoomServer")
                        .put("clientUuid", AndroidUtils.getAppUuid()).put("serverInstanceUuid", "room-instance-1")
                        .put("serverInstancePublicHost", "127.0.0.1").put("serverInstancePublicPort", serverSocket.getLocalPort()));
                // Keeps the socket open for half a second after the reply so the client can
                // process the join before the clean close.
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();

        ServerConnection connection = plainConnection();
        connection.setServerType("RoomServer");
        DependencyInjector.registerObject(connection, "RoomServerConnection");
        connection.setMainMessageHandler(new SendDataMessageHandler());
        try {
            connection.connect("127.0.0.1", serverSocket.getLocalPort());
            // Waits until the accepted join has been processed on the main looper.
            idleUntil(connection::isConnected);
            assertTrue(connection.isConnected());
            // Reflection reads the private socket field and the AndroidSocket write executor, so
            // renaming either field breaks this test.
            Field socketField = ServerConnection.class.getDeclaredField("socket");
            socketField.setAccessible(true);
            Field writerField = AndroidSocket.class.getDeclaredField("writeExecutorService");
            writerField.setAccessible(true);
            ExecutorService writer = (ExecutorService) writerField.get(socketField.get(connection));
            // After the server thread returns, its try block has closed the socket normally.
            server.join(10000);
            // The clean close is seen by the connection, which stops being connected without the
            // test calling disconnect.
            idleUntil(() -> !connection.isConnected());
            assertFalse(connection.isConnected());
            // The socket's write thread ends with the connection.
            assertTrue(writer.awaitTermination(10, TimeUnit.SECONDS));
        } finally {
            connection.disconnect();
            serverSocket.close();
        }
    }

    /**
     * A connection on plain TCP, with the objects its messages need.
     */
    private static ServerConnection plainConnection() {
        new AccountUtils();
        new MultiplayerState();
        new MessageFactory();
        new HeartsMultiplayerDelegate();
        new TestAccountService();
        return new ServerConnection() {
            @Override
            protected SocketFactory createSocketFactory() {
                return SocketFactory.getDefault();
            }
        };
    }

    /**
     * Returns after 10 s even if the condition never held, so callers assert afterwards to turn a
     * timeout into a failure.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Runs the main-looper tasks queued so far, where the connection delivers messages and
            // state changes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The next message from the client other than a heartbeat; none of them has a payload.
     */
    private static GameMessage readMessage(InputStream in) throws Exception {
        // Heartbeats are skipped, so their timing cannot shift the order of the messages a test
        // expects.
        while (true) {
            String name = readLine(in);
            JsonObject params = new JsonObject(readLine(in));
            // The payload-length line is read and ignored, which is only correct while the client
            // sends no payloads.
            readLine(in);
            if (!name.equals("heartbeat")) {
                return new GameMessage(name, params, null);
            }
        }
    }

    /**
     * Writes one payload-free message in the framing and flushes it so the client receives it at
     * once.
     */
    private static void write(OutputStream out, String name, JsonObject params) throws Exception {
        out.write((name + "\n" + params + "\n0\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * HMAC-SHA256 over the sorted "key=value" pairs of the signed fields plus apiPublicKey and
     * requestTimestamp, keyed with the MD5 hex of the client's (placeholder) private key.
     */
    private static String expectedJoinSignature(JsonObject join) throws Exception {
        // TreeMap sorts the fields by key, which gives the canonical order; signature is removed
        // because it is the value being checked.
        Map<String, Object> fields = new TreeMap<>(join.toMap());
        fields.remove("signature");
        // The public key and timestamp are signed under other names than the ones they are sent
        // under.
        fields.put("apiPublicKey", join.getString("publicKey"));
        fields.put("requestTimestamp", join.getString("timestamp"));
        StringBuilder canonical = new StringBuilder();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            // Pairs are joined with commas and no spaces, with each value in its string form:
            // fields a=1 and b=2 become a=1,b=2.
            canonical.append(canonical.length() > 0 ? "," : "").append(field.getKey()).append('=').append(field.getValue());
        }
        // The HMAC key is the lowercase hex text of the MD5 digest, taken as UTF-8 bytes, not the
        // raw 16 digest bytes.
        String key = hex(MessageDigest.getInstance("MD5").digest("API_PRIVATE_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8)));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signature is the hex text of the 32-byte HMAC, 64 characters long.
        return hex(mac.doFinal(canonical.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Two lowercase hex digits per byte; format treats a negative byte as unsigned, so -1 becomes
     * ff and 10 becomes 0a.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Reads byte by byte up to the newline, which is not included; the bytes are decoded as UTF-8
     * only at the end, so multi-byte characters stay intact.
     */
    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            // End of stream before a newline throws, so a closed connection ends the server loop
            // instead of spinning on -1.
            if (b == -1) {
                throw new IllegalStateException("connection closed");
            }
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Called by name by the notification center.
     */
    public static class ConnectedObserver {
        /**
         * Set from the notification's object; the TLS test expects the connection itself here.
         */
        Object connection;

        /**
         * The TLS test names this method when registering the observer, so renaming it breaks that
         * registration.
         */
        public void connectedToServer(Notification notification) {
            connection = notification.getObject();
        }
    }

    /**
     * A signed-in user 7 without a key-value store.
     */
    static class TestAccountService extends AccountService {
        TestAccountService() {
            // The hearts argument is what the join reports as appGroupName in the TLS test.
            super("test", null, "hearts", "com.ixdaria.hearts", "1.0", "15");
        }

        @Override
        public User getCurrentUser() {
            Map<String, Object> user = new HashMap<>();
            user.put("username", "player7");
            user.put("displayName", "Player 7");
            user.put("serviceAccounts", new HashMap<String, Object>());
            user.put("appGroupUsers", new HashMap<String, Object>());
            // User id 7 is the value the join's userId is checked against.
            return new User(7, user);
        }

        @Override
        public String getAccountDeviceUuid() {
            return "device-1";
        }

        @Override
        public String getCurrentUserAuthenticationToken() {
            return "token-7";
        }
    }
}
