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
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocket;

/**
 * Another player for tests of the app against running stand-ins: a user of their account store,
 * connected to the room server as a client would be (ProtocolEncoder/ProtocolDecoder over TLS, a
 * signed "join server"), who sends messages and keeps what arrives (heartbeats aside) while the
 * app runs.
 */
public class StandInPlayer {

    private static final long WaitMillis = 60000;

    public final long userId;
    public final String name;
    private final SSLSocket socket;
    private final ProtocolEncoder encoder = new ProtocolEncoder();
    private final List<GameMessage> received = new ArrayList<>();

    public StandInPlayer(StandInServers servers, String name) throws IOException, InterruptedException {
        this.name = name;
        AccountStore.Login login = servers.getAccounts().login("facebook", "fb-" + name, name, null, null, true, name, "hearts");
        userId = login.user.id;

        String[] hostPort = servers.getMultiplayerServers().getRoomServerHostPort().split(":");
        socket = (SSLSocket)servers.getTls().getClientContext().getSocketFactory().createSocket();
        socket.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 5000);
        Thread reader = new Thread(this::read, "stand-in-player-" + name);
        reader.setDaemon(true);
        reader.start();

        Map<String, Object> payload = new HashMap<>();
        payload.put("userId", Long.toString(userId));
        payload.put("clientUuid", UUID.randomUUID().toString());
        payload.put("appGroupName", "hearts");
        payload.put("publicKey", "API_PUBLIC_KEY_PLACEHOLDER");
        payload.put("userAuthenticationToken", login.authenticationToken);
        payload.put("protocolVersion", "13");
        long timestamp = System.currentTimeMillis();
        payload.put("timestamp", Long.toString(timestamp));
        String signature = SecurityUtil.sign(new HmacSha256Signer(), new Md5Hasher(), payload, timestamp,
                "API_PUBLIC_KEY_PLACEHOLDER", "API_PRIVATE_KEY_PLACEHOLDER");
        send("join server", new JsonObject(payload).put("signature", signature));
        assertEquals("joinServerAccepted", await("send data").getString("type"));
    }

    private void read() {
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
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    public void send(String name, JsonObject params) throws IOException {
        synchronized (encoder) {
            socket.getOutputStream().write(encoder.encode(new GameMessage(name, params, null)));
            socket.getOutputStream().flush();
        }
    }

    /**
     * The parameters of the first message of that name that has come, taken (so the next call
     * looks for another), or null.
     */
    public JsonObject take(String name) {
        synchronized (received) {
            Iterator<GameMessage> i = received.iterator();
            while (i.hasNext()) {
                GameMessage message = i.next();
                if (message.getName().equals(name)) {
                    i.remove();
                    return message.getParameterJson();
                }
            }
            return null;
        }
    }

    /**
     * Takes the first message of that name, letting the app run until it comes.
     */
    public JsonObject await(String name) throws InterruptedException {
        JsonObject[] params = new JsonObject[1];
        if (!HeartsAppTestSupport.runUntil(() -> (params[0] = take(name)) != null, WaitMillis)) {
            fail(this.name + ": no '" + name + "' came; received: " + received);
        }
        return params[0];
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed anyway
        }
    }
}
