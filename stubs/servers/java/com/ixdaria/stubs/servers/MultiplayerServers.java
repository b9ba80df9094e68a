// Stand-in for the game's multiplayer servers (the room server and the game server), run on this
// machine over TLS with the stand-ins' certificate (StandInTls). start() opens both on free ports
// of the given address; getRoomServerHostPort() is the config's RoomServerHostPortPairs entry; the
// room server sends clients to the game server itself ("switch server"). Users, their sign-in,
// ratings and tokens come from the AccountStore that the account API stand-in keeps; rooms and
// pools from stubs/servers/data/rooms.json. dropGameConnections() ends the game server's client
// connections as a network failure would; withdrawPool() stops offering a pool. stop() closes
// everything.
package com.ixdaria.stubs.servers;

import com.galroren.json.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public class MultiplayerServers {

    private static final String RoomsFile = "rooms.json";

    private final AccountStore accounts;
    private final ApiKeys apiKeys;
    private final SSLContext serverContext;

    private ScheduledExecutorService scheduler;
    private GameServer gameServer;
    private RoomServer roomServer;

    public MultiplayerServers(AccountStore accounts, ApiKeys apiKeys, SSLContext serverContext) {
        this.accounts = accounts;
        this.apiKeys = apiKeys;
        this.serverContext = serverContext;
    }

    public synchronized void start(InetAddress address) throws IOException {
        if (roomServer != null) {
            return;
        }

        JsonObject data = StandInData.readJson(RoomsFile);

        Object lock = new Object();
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-multiplayer-timers");
            thread.setDaemon(true);
            return thread;
        });

        gameServer = new GameServer(lock, scheduler, accounts, apiKeys, data.optInt("gameJoinTimeoutSeconds", 15),
                data.optInt("reconnectGraceSeconds", 60), data.optInt("heartbeatIntervalSeconds", 5));
        roomServer = new RoomServer(lock, scheduler, accounts, apiKeys, gameServer, data);
        gameServer.setRoomServer(roomServer);

        try {
            gameServer.start(serverContext, address);
            roomServer.start(serverContext, address);
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
    }

    public synchronized void stop() {
        if (scheduler == null) {
            return;
        }

        roomServer.stop();
        gameServer.stop();
        scheduler.shutdownNow();
        try {
            scheduler.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        roomServer = null;
        gameServer = null;
        scheduler = null;
    }

    /**
     * Drops every client's connection to the game server; their games wait for them to reconnect.
     */
    public synchronized void dropGameConnections() {
        gameServer.dropConnections();
    }

    /**
     * Stops offering the matchmaking pool with these options (as in rooms.json).
     */
    public synchronized void withdrawPool(Map<String, Object> options) {
        roomServer.withdrawPool(options);
    }

    /**
     * "127.0.0.1:<port>", the value for the config's RoomServerHostPortPairs list.
     */
    public synchronized String getRoomServerHostPort() {
        return roomServer.getHost() + ":" + roomServer.getPort();
    }
}
