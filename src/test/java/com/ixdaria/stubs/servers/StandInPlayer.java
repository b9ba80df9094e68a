package com.ixdaria.stubs.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galroren.hash.Md5Hasher;
import com.galroren.json.JsonObject;
import com.galroren.security.HmacSha256Signer;
import com.galroren.security.SecurityUtil;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.ProtocolDecoder;
import com.ixdaria.multiplayer.ProtocolEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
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

/**
 * Another player for tests of the app against running stand-ins, on a device of their own: a new
 * user of their account store (signed in with Facebook), who uses the account API as the client
 * does and, once online, is connected to the room server as a client would be
 * (ProtocolEncoder/ProtocolDecoder over TLS, a signed "join server"), sends messages and keeps what
 * arrives (heartbeats aside) while the app runs. No UI, no client objects.
 */
public class StandInPlayer {

    private static final String RoomServerPublicKey = "API_PUBLIC_KEY_PLACEHOLDER";
    private static final String AccountApiPublicKey = "YOUR_API_PUBLIC_KEY";
    private static final long WaitMillis = 60000;

    public final long userId;
    private final String name;
    private final StandInServers servers;
    private final String authenticationToken;
    private final String clientUuid = UUID.randomUUID().toString();
    private final List<GameMessage> received = new ArrayList<>();
    private volatile boolean leavesGames;
    private Socket roomSocket;
    private volatile Socket gameSocket;

    /**
     * A new user of that name, whose Facebook account is "name Facebook"; not online yet.
     */
    public StandInPlayer(StandInServers servers, String name) {
        this.servers = servers;
        this.name = name;
        AccountStore.Login login = servers.getAccounts().login("facebook", "fb-" + clientUuid, name + " Facebook", null, null, true, name, "hearts");
        userId = login.user.id;
        authenticationToken = login.authenticationToken;
    }

    /**
     * From now on, when a game starts, goes to the game server ("switch server") and leaves the
     * game there, so the AI plays this player's seat.
     */
    public StandInPlayer leaveGamesToTheAi() {
        leavesGames = true;
        return this;
    }

    /**
     * Joins the room server (a "join server" signed as ServerConnection signs it) and waits for its
     * acceptance.
     */
    public StandInPlayer goOnline() throws IOException, InterruptedException {
        String[] hostPort = servers.getMultiplayerServers().getRoomServerHostPort().split(":");
        roomSocket = connect(hostPort[0], Integer.parseInt(hostPort[1]), null);
        assertEquals("joinServerAccepted", await("send data").getParameterJson().getString("type"));
        return this;
    }

    /**
     * Joins the Lounge (the room server has answered).
     */
    public StandInPlayer enterLounge() throws IOException, InterruptedException {
        send("join room", new JsonObject().put("roomUniqueId", "hearts-lounge"));
        await("room joined");
        return this;
    }

    /**
     * A new table of this player's in the room, as the room server describes it.
     */
    public JsonObject createTable(boolean publicGame) throws IOException, InterruptedException {
        send("create table", new JsonObject().put("options", new JsonObject().put("losingScore", 100).put("jackOfDiamonds", 0)
                .put("passCards", 1).put("queenSpadesBreaks", 0).put("shootersChoice", 0)).put("publicGame", publicGame));
        return new JsonObject(await("table joined").getParameterJson().getString("table"));
    }

    /**
     * A message to the room server.
     */
    public void send(String name, JsonObject params) throws IOException {
        send(name, params, null);
    }

    /**
     * A message with a payload to the room server.
     */
    public void send(String name, JsonObject params, byte[] payload) throws IOException {
        send(roomSocket, new GameMessage(name, params, payload));
    }

    /**
     * The first message of that name that has come, taken (so the next call looks for another), or
     * null.
     */
    private GameMessage take(String name) {
        synchronized (received) {
            Iterator<GameMessage> i = received.iterator();
            while (i.hasNext()) {
                GameMessage message = i.next();
                if (message.getName().equals(name)) {
                    i.remove();
                    return message;
                }
            }
            return null;
        }
    }

    /**
     * Takes the first message of that name, letting the app run until it comes (up to a minute of
     * its time).
     */
    public GameMessage await(String name) throws InterruptedException {
        GameMessage[] found = new GameMessage[1];
        if (!HeartsAppTestSupport.runUntil(() -> (found[0] = take(name)) != null, WaitMillis)) {
            fail(this.name + ": no '" + name + "' came; received: " + received);
        }
        return found[0];
    }

    /**
     * A signed account API request (as AccountRequest signs it) for this player; the answer.
     */
    public JsonObject api(String action, String... keysAndValues) throws IOException {
        Map<String, Object> parameters = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        parameters.put("appGroupName", "hearts");
        parameters.put("userId", Long.toString(userId));
        parameters.put("userAuthenticationToken", authenticationToken);
        parameters.put("requestAction", action.toLowerCase());
        long timestamp = System.currentTimeMillis();
        String signature = SecurityUtil.sign(new HmacSha256Signer(), new Md5Hasher(), parameters, timestamp, AccountApiPublicKey,
                servers.getApiKeys().privateKeyFor(ApiKeys.AccountApi, AccountApiPublicKey));
        parameters.put("apiPublicKey", AccountApiPublicKey);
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
     * Goes offline: closes the connections there are.
     */
    public void close() {
        for (Socket socket : new Socket[] { roomSocket, gameSocket }) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // closed anyway
            }
        }
    }

    /**
     * A connection to the room server, or with the game's uuid to the game server, that reads on
     * a thread of its own; the "join server" sent.
     */
    private Socket connect(String host, int port, String gameUuid) throws IOException {
        Socket socket = servers.getTls().getClientContext().getSocketFactory().createSocket();
        socket.connect(new InetSocketAddress(host, port), 5000);
        Thread reader = new Thread(() -> read(socket), "stand-in-player-" + name);
        reader.setDaemon(true);
        reader.start();

        Map<String, Object> join = new HashMap<>();
        join.put("userId", Long.toString(userId));
        join.put("clientUuid", clientUuid);
        join.put("appGroupName", "hearts");
        join.put("publicKey", RoomServerPublicKey);
        join.put("userAuthenticationToken", authenticationToken);
        join.put("protocolVersion", "13");
        long timestamp = System.currentTimeMillis();
        join.put("timestamp", Long.toString(timestamp));
        if (gameUuid != null) {
            join.put("gameUuid", gameUuid);
        }
        String signature = SecurityUtil.sign(new HmacSha256Signer(), new Md5Hasher(), join, timestamp, RoomServerPublicKey,
                servers.getApiKeys().privateKeyFor(ApiKeys.RoomServer, RoomServerPublicKey));
        send(socket, new GameMessage("join server", new JsonObject(join).put("signature", signature), null));
        return socket;
    }

    private void read(Socket socket) {
        ProtocolDecoder decoder = new ProtocolDecoder();
        byte[] buffer = new byte[16384];
        try {
            InputStream in = socket.getInputStream();
            int count;
            while ((count = in.read(buffer)) != -1) {
                for (GameMessage message : decoder.decode(ByteBuffer.wrap(buffer, 0, count))) {
                    if (!message.getName().equals("heartbeat")) {
                        synchronized (received) {
                            received.add(message);
                        }
                    }
                    if (leavesGames) {
                        leaveGame(socket, message);
                    }
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    /**
     * Follows "switch server" to the game server, and leaves the game once the game server has
     * accepted the join.
     */
    private void leaveGame(Socket socket, GameMessage message) throws IOException {
        JsonObject params = message.getParameterJson();
        if (message.getName().equals("switch server")) {
            gameSocket = connect(params.getString("serverHost"), params.getInt("serverPort"), params.getString("pendingGameUuid"));
        } else if ("joinServerAccepted".equals(params.optString("type", null)) && "GameServer".equals(params.optString("serverType", null))) {
            send(socket, new GameMessage("leave game", new JsonObject(), null));
        }
    }

    private static void send(Socket socket, GameMessage message) throws IOException {
        synchronized (socket) {
            socket.getOutputStream().write(new ProtocolEncoder().encode(message));
            socket.getOutputStream().flush();
        }
    }
}
