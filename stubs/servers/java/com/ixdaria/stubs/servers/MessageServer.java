// Stand-in for what the game's room server and game server have in common: a TLS listener on
// this machine (the loopback address, a free port), one Connection per client, and the check of
// the client's "join server" message (its signature with the client's key pair from
// api-keys.json, "RoomServer"; its user's sign-in token from the AccountStore). Every message is
// handled under one lock that the room and game server share.
package com.ixdaria.stubs.servers;

import com.galroren.json.JsonObject;
import com.ixdaria.multiplayer.GameMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class MessageServer {
    private static final Logger logger = LoggerFactory.getLogger("StandInMessageServer");

    /** The newest client protocol version these stand-ins speak (AccountService.protocolVersion). */
    static final int ProtocolVersion = 13;

    final Object lock;
    final AccountStore accounts;
    final String serverInstanceUuid = UUID.randomUUID().toString();

    private final String name;
    private final ApiKeys apiKeys;
    private InetAddress address;
    private final List<Connection> connections = new ArrayList<>();
    private ServerSocket serverSocket;
    private Thread acceptThread;

    MessageServer(String name, Object lock, AccountStore accounts, ApiKeys apiKeys) {
        this.name = name;
        this.lock = lock;
        this.accounts = accounts;
        this.apiKeys = apiKeys;
    }

    String getName() {
        return name;
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * The address clients reach the server at, as the server names it to them.
     */
    String getHost() {
        return address.getHostAddress();
    }

    void start(SSLContext sslContext, InetAddress address) throws IOException {
        this.address = address;
        serverSocket = sslContext.getServerSocketFactory().createServerSocket(0, 50, address);

        acceptThread = new Thread(this::acceptLoop, name + "-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();

        logger.info("{} listening on {}:{}", name, getHost(), getPort());
    }

    void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // stopping anyway
        }

        List<Connection> open;
        synchronized (lock) {
            open = new ArrayList<>(connections);
        }
        for (Connection connection : open) {
            connection.close();
        }

        if (acceptThread != null) {
            try {
                acceptThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);

                Connection connection = new Connection(this, socket);
                synchronized (lock) {
                    connections.add(connection);
                }
                connection.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    logger.warn("{}: accept failed: {}", name, e.toString());
                }
            }
        }
    }

    /**
     * Closes every client's connection, as when the network drops them; each is then handled as
     * gone (connectionClosed).
     */
    void dropConnections() {
        synchronized (lock) {
            for (Connection connection : new ArrayList<>(connections)) {
                connection.close();
            }
        }
    }

    /**
     * Called under the lock for each message from a client.
     */
    abstract void messageReceived(Connection connection, GameMessage message);

    /**
     * Called under the lock once a client's connection has ended.
     */
    void connectionClosed(Connection connection) {
        connections.remove(connection);
    }

    /**
     * Checks a "join server" message: its fields, signature (ApiKeys.verify, as SecurityUtil
     * signs it; "seq", "ack" and the signature itself are not signed), protocol version and the
     * user's sign-in token. Returns a message for the user when the join is refused, else null.
     */
    String checkJoin(JsonObject params) {
        for (String key : new String[] { "userId", "clientUuid", "publicKey", "timestamp", "signature", "protocolVersion" }) {
            if (!params.has(key)) {
                return "The request is missing " + key + ".";
            }
        }

        Map<String, Object> signed = params.toMap();
        signed.remove("signature");
        signed.remove("seq");
        signed.remove("ack");

        if (!apiKeys.verify(ApiKeys.RoomServer, signed, params.getLong("timestamp"), params.getString("publicKey"),
                params.getString("signature"))) {
            return "This version of the app could not be verified.";
        }

        if (params.getInt("protocolVersion") > ProtocolVersion) {
            return "This version of the app is not supported by the server.";
        }

        if (!accounts.isAuthenticated(params.getLong("userId"), params.optString("userAuthenticationToken", null))) {
            return "Please sign in again.";
        }

        return null;
    }

    GameMessage joinAccepted(String serverType, String clientUuid) {
        return message("send data", new JsonObject()
                .put("type", "joinServerAccepted")
                .put("serverType", serverType)
                .put("clientUuid", clientUuid)
                .put("serverInstanceUuid", serverInstanceUuid)
                .put("serverInstancePublicHost", getHost())
                .put("serverInstancePublicPort", getPort()));
    }

    static GameMessage joinRejected(String serverType, String userMessage) {
        return message("send data", new JsonObject()
                .put("type", "joinServerRejected")
                .put("serverType", serverType)
                .put("title", "Could Not Connect")
                .put("userMessage", userMessage));
    }

    static GameMessage message(String name, JsonObject params) {
        return new GameMessage(name, params, null);
    }

    static GameMessage message(String name, JsonObject params, byte[] payload) {
        return new GameMessage(name, params, payload);
    }
}
