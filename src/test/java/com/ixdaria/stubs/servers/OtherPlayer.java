package com.ixdaria.stubs.servers;

import com.galroren.hash.Md5Hasher;
import com.galroren.json.JsonObject;
import com.galroren.security.HmacSha256Signer;
import com.galroren.security.SecurityUtil;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.ProtocolDecoder;
import com.ixdaria.multiplayer.ProtocolEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A second player at the stand-in room server, for tests of the app at a table with someone else:
 * a user of the stand-ins' account store, on a connection of its own, speaking the protocol with
 * the project's encoder and decoder (no UI, no client objects). When a game starts it goes to the
 * game server and leaves the game there, so the AI plays its seat.
 */
public class OtherPlayer {
    private static final String PublicKey = "API_PUBLIC_KEY_PLACEHOLDER";

    private final StandInServers servers;
    private final String clientUuid = UUID.randomUUID().toString();
    private final AccountStore.Login login;
    private final List<GameMessage> received = new CopyOnWriteArrayList<>();
    private final Socket roomSocket;
    private volatile Socket gameSocket;

    public OtherPlayer(StandInServers servers, String name) throws IOException {
        this.servers = servers;
        login = servers.getAccounts().login("google", "other-" + clientUuid, name, null, null, true, name, "hearts");
        String[] hostPort = servers.getMultiplayerServers().getRoomServerHostPort().split(":");
        roomSocket = connect(hostPort[0], Integer.parseInt(hostPort[1]), null);
    }

    /**
     * The messages the servers sent this player, oldest first.
     */
    public List<GameMessage> getReceived() {
        return received;
    }

    /**
     * A message to the room server.
     */
    public void send(String name, JsonObject params) throws IOException {
        send(name, params, null);
    }

    public void send(String name, JsonObject params, byte[] payload) throws IOException {
        send(roomSocket, new GameMessage(name, params, payload));
    }

    public void close() throws IOException {
        roomSocket.close();
        if (gameSocket != null) {
            gameSocket.close();
        }
    }

    private Socket connect(String host, int port, String gameUuid) throws IOException {
        Socket socket = servers.getTls().getClientContext().getSocketFactory().createSocket(host, port);
        long timestamp = System.currentTimeMillis();
        Map<String, Object> join = new HashMap<>();
        join.put("userId", Long.toString(login.user.id));
        join.put("clientUuid", clientUuid);
        join.put("appGroupName", "hearts");
        join.put("publicKey", PublicKey);
        join.put("userAuthenticationToken", login.authenticationToken);
        join.put("protocolVersion", "13");
        join.put("timestamp", Long.toString(timestamp));
        if (gameUuid != null) {
            join.put("gameUuid", gameUuid);
        }
        String privateKey = servers.getApiKeys().privateKeyFor(ApiKeys.RoomServer, PublicKey);
        join.put("signature", SecurityUtil.sign(new HmacSha256Signer(), new Md5Hasher(), join, timestamp, PublicKey, privateKey));
        send(socket, new GameMessage("join server", join, null));

        Thread reader = new Thread(() -> read(socket), "other-player-reader");
        reader.setDaemon(true);
        reader.start();
        return socket;
    }

    private void read(Socket socket) {
        ProtocolDecoder decoder = new ProtocolDecoder();
        byte[] buffer = new byte[16384];
        try {
            InputStream in = socket.getInputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                for (GameMessage message : decoder.decode(ByteBuffer.wrap(buffer, 0, read))) {
                    received.add(message);
                    JsonObject params = message.getParameterJson();
                    if (message.getName().equals("switch server")) {
                        gameSocket = connect(params.getString("serverHost"), params.getInt("serverPort"), params.getString("pendingGameUuid"));
                    } else if ("joinServerAccepted".equals(params.optString("type", null)) && "GameServer".equals(params.optString("serverType", null))) {
                        send(socket, new GameMessage("leave game", new JsonObject(), null));
                    }
                }
            }
        } catch (IOException e) {
            // the connection ended
        }
    }

    private static void send(Socket socket, GameMessage message) throws IOException {
        synchronized (socket) {
            socket.getOutputStream().write(new ProtocolEncoder().encode(message));
            socket.getOutputStream().flush();
        }
    }
}
