// Stand-in for the game's room server, on this machine: the server that the config's
// RoomServerHostPortPairs names. After an accepted "join server" it lists rooms and matchmaking
// pools (stubs/servers/data/rooms.json), lets a client join a room, browse its tables (a "table
// update" per table, then on every change), create, join and leave tables, change seats, make a
// table public, and get ready. A table starts when everyone at it is ready to start (or, full,
// ten seconds after all are ready to autoplay, as the client counts down); a pool matches its
// waiting players after a few seconds. A rated game costs each player a token (AccountStore; none
// left: "pool join failed" OutOfTokens). Starting hands the game to the game server (empty seats
// go to the AI) and sends each player "switch server". It also relays chat at a table, answers
// player statuses from who is connected, and pushes invitations to the invited players, and to a
// player's friends that the player is online: to their devices (AccountStore.push) and, to those
// who are connected, as "push notification". A withdrawn pool (withdrawPool) leaves the list;
// joining it fails: PoolUnavailable.
package com.ixdaria.stubs.servers;

import com.galroren.json.JsonArray;
import com.galroren.json.JsonObject;
import com.ixdaria.cardgame.hearts.HeartsGameOptions;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.GameMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RoomServer extends MessageServer {
    private static final Logger logger = LoggerFactory.getLogger("StandInRoomServer");

    static final String ServerType = "RoomServer";

    /** The room id that matchmaking tables (which belong to no room) report. */
    private static final String PoolRoomUniqueId = "pool";

    /** Seats are handed out in this order. */
    private static final List<PlayerPosition> SeatOrder = Arrays.asList(PlayerPosition.South, PlayerPosition.West,
            PlayerPosition.North, PlayerPosition.East);

    /** The client's autoplay countdown at a full table (MultiplayerGameOptionsFragment). */
    private static final int AutoplayCountdownSeconds = 10;

    static class Room {
        String uniqueId;
        String name;
        int skillLevel;
        int capacity;
        int nextDisplayId = 1;
    }

    static class Pool {
        JsonObject options;
        final List<RoomClient> waiting = new ArrayList<>();
        ScheduledFuture<?> matchTimer;
    }

    static class Table {
        final String uuid = UUID.randomUUID().toString();
        Room room;
        Pool pool;
        int displayId;
        Map<String, Object> options;
        boolean publicGame;
        boolean activeGame;
        boolean matchmaking;
        final Map<PlayerPosition, RoomClient> seats = new EnumMap<>(PlayerPosition.class);
        RoomClient host;
        ServerHeartsGame game;
        ScheduledFuture<?> autoplayStart;

        /** Open to join from the table list; an empty table is closed (gone). */
        boolean isAvailable() {
            return publicGame && !activeGame && !matchmaking && !seats.isEmpty() && seats.size() < 4;
        }
    }

    static class RoomClient {
        Connection connection;
        String clientUuid;
        long userId;
        String name;
        String appGroupName;
        Room room;
        boolean browsing;
        Table table;
        PlayerPosition position;
        boolean readyToPlay;
        boolean readyToAutoplay;
        Pool pool;
    }

    private final GameServer gameServer;
    private final ScheduledExecutorService scheduler;
    private final int poolWaitSeconds;

    private final List<Room> rooms = new ArrayList<>();
    private final List<Pool> pools = new ArrayList<>();
    private final Map<String, RoomClient> clients = new LinkedHashMap<>();
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private final Map<Long, Long> lastOnlineByUserId = new HashMap<>();
    private int poolTableDisplayIds;

    RoomServer(Object lock, ScheduledExecutorService scheduler, AccountStore accounts, ApiKeys apiKeys, GameServer gameServer,
            JsonObject data) {
        super("RoomServer", lock, accounts, apiKeys);
        this.scheduler = scheduler;
        this.gameServer = gameServer;
        this.poolWaitSeconds = data.optInt("poolWaitSeconds", 5);

        JsonArray roomsJson = data.getJsonArray("rooms");
        for (int i = 0; i < roomsJson.size(); i++) {
            JsonObject roomJson = roomsJson.getJsonObject(i);
            Room room = new Room();
            room.uniqueId = roomJson.getString("roomUniqueId");
            room.name = roomJson.getString("name");
            room.skillLevel = roomJson.getInt("skillLevel");
            room.capacity = roomJson.optInt("capacity", 200);
            rooms.add(room);
        }

        JsonArray poolsJson = data.getJsonArray("pools");
        for (int i = 0; i < poolsJson.size(); i++) {
            Pool pool = new Pool();
            pool.options = poolsJson.getJsonObject(i).getJsonObject("options");
            pools.add(pool);
        }
    }

    @Override
    void messageReceived(Connection connection, GameMessage message) {
        JsonObject params = message.getParameterJson();

        if (message.getName().equals("join server")) {
            join(connection, params);
            return;
        }

        RoomClient client = (RoomClient)connection.attachment;
        if (client == null) {
            if (message.getName().equals("leave server")) {
                connection.close();
            } else {
                logger.debug("'{}' before a join: ignored", message.getName());
            }
            return;
        }

        switch (message.getName()) {
            case "request rooms":
                client.connection.send(roomsAvailable());
                break;

            case "request pools":
                client.connection.send(poolsAvailable(client));
                break;

            case "join room":
                joinRoom(client, params.getString("roomUniqueId"));
                break;

            case "leave room":
                client.browsing = false;
                client.room = null;
                break;

            case "start browsing":
                startBrowsing(client);
                break;

            case "stop browsing":
                client.browsing = false;
                break;

            case "create table":
                createTable(client, params.getJsonObject("options").toMap(), params.optBoolean("publicGame", false));
                break;

            case "join table":
                joinTable(client, params.getString("tableUuid"),
                        params.has("position") ? PlayerPosition.valueOf(params.getString("position")) : null);
                break;

            case "leave table":
                leaveTable(client);
                break;

            case "ready to start":
                readyToStart(client, params.getBoolean("readyToStart"));
                break;

            case "ready to autoplay":
                readyToAutoplay(client, params.getBoolean("readyToAutoplay"));
                break;

            case "move to table position":
                moveToPosition(client, PlayerPosition.valueOf(params.getString("position")));
                break;

            case "set public game":
                setPublicGame(client, params.getString("tableUuid"), params.getBoolean("publicGame"));
                break;

            case "table inactive":
                tableInactive(client);
                break;

            case "join pool":
                joinPool(client, params.getJsonObject("options"));
                break;

            case "leave pool":
                leavePool(client);
                break;

            case "get player statuses":
                playerStatuses(client, message.getPayload());
                break;

            case "invite friends":
                inviteFriends(client, params);
                break;

            case "chat":
                chat(client, params);
                break;

            case "update user":
                client.name = accounts.getDisplayName(client.userId);
                if (client.table != null) {
                    tableUpdate(client.table, null);
                }
                break;

            case "heartbeat":
                break;

            case "leave server":
                leave(client);
                connection.attachment = null;
                connection.close();
                break;

            default:
                logger.info("'{}' is not handled by the room server stand-in", message.getName());
                break;
        }
    }

    private void join(Connection connection, JsonObject params) {
        String refusal = checkJoin(params);

        if (refusal != null) {
            logger.info("join refused: {}", refusal);
            connection.send(joinRejected(ServerType, refusal));
            return;
        }

        String clientUuid = params.getString("clientUuid");

        // The same app joining again replaces its earlier connection.
        RoomClient earlier = clients.get(clientUuid);
        if (earlier != null && earlier.connection != connection) {
            leave(earlier);
            earlier.connection.attachment = null;
            earlier.connection.close();
        }

        RoomClient client = new RoomClient();
        client.connection = connection;
        client.clientUuid = clientUuid;
        client.userId = params.getLong("userId");
        client.name = accounts.getDisplayName(client.userId);
        client.appGroupName = params.optString("appGroupName", "hearts");
        boolean alreadyOnline = isOnline(client.userId);
        clients.put(clientUuid, client);
        connection.attachment = client;

        logger.info("{} ({}) joined the room server", client.name, client.userId);

        connection.send(joinAccepted(ServerType, clientUuid));

        if (!alreadyOnline) {
            for (long friendId : accounts.getFriendIds(client.userId)) {
                push(friendId, new JsonObject()
                        .put("aps", new JsonObject().put("alert", client.name + " is online."))
                        .put("friendOnline", client.userId));
            }
        }
    }

    @Override
    void connectionClosed(Connection connection) {
        super.connectionClosed(connection);

        RoomClient client = (RoomClient)connection.attachment;
        if (client != null) {
            leave(client);
        }
    }

    /**
     * The client is gone: out of its pool, table and room.
     */
    private void leave(RoomClient client) {
        leavePool(client);
        leaveTable(client);
        client.room = null;
        client.browsing = false;

        if (clients.get(client.clientUuid) == client) {
            clients.remove(client.clientUuid);
        }

        lastOnlineByUserId.put(client.userId, System.currentTimeMillis());
    }

    // ROOMS

    private GameMessage roomsAvailable() {
        JsonArray roomsJson = new JsonArray();
        for (Room room : rooms) {
            int openTables = 0;
            for (Table table : tables.values()) {
                if (table.room == room && table.isAvailable()) {
                    openTables++;
                }
            }

            roomsJson.add(roomJson(room)
                    .put("skillLevel", room.skillLevel)
                    .put("openTables", openTables));
        }

        return message("rooms available", new JsonObject().put("rooms", roomsJson.toString()));
    }

    private JsonObject roomJson(Room room) {
        int players = playersInRoom(room);

        return new JsonObject()
                .put("roomUniqueId", room.uniqueId)
                .put("name", room.name)
                .put("players", players)
                .put("full", players >= room.capacity);
    }

    private int playersInRoom(Room room) {
        int players = 0;
        for (RoomClient client : clients.values()) {
            if (client.room == room) {
                players++;
            }
        }

        return players;
    }

    private void joinRoom(RoomClient client, String roomUniqueId) {
        Room room = null;
        for (Room r : rooms) {
            if (r.uniqueId.equals(roomUniqueId)) {
                room = r;
            }
        }

        if (room == null || (client.room != room && playersInRoom(room) >= room.capacity)) {
            client.connection.send(message("alert", new JsonObject()
                    .put("userReadableTitle", "Could Not Join Room")
                    .put("userReadableMessage", room == null ? "This game room is no longer available." : "This game room is full.")));
            return;
        }

        if (client.room != room) {
            client.browsing = false;
        }
        client.room = room;

        client.connection.send(message("room joined", new JsonObject().put("room", roomJson(room).toString())));
    }

    private void startBrowsing(RoomClient client) {
        if (client.room == null) {
            return;
        }

        client.browsing = true;

        for (Table table : tables.values()) {
            if (table.room == client.room) {
                client.connection.send(tableUpdateMessage(table));
            }
        }
    }

    // TABLES

    private JsonObject tableJson(Table table) {
        JsonObject players = new JsonObject();
        for (Map.Entry<PlayerPosition, RoomClient> seat : table.seats.entrySet()) {
            RoomClient client = seat.getValue();
            players.put(seat.getKey().name(), new JsonObject()
                    .put("clientUuid", client.clientUuid)
                    .put("userId", client.userId)
                    .put("name", client.name)
                    .put("position", seat.getKey().name())
                    .put("isHost", client == table.host)
                    .put("isReadyToPlay", client.readyToPlay)
                    .put("isReadyToAutoplay", client.readyToAutoplay)
                    .put("roomServerInstanceUuid", serverInstanceUuid));
            Integer rating = accounts.getRating(client.userId);
            if (rating != null) {
                players.getJsonObject(seat.getKey().name()).put("rating", rating);
            }
        }

        return new JsonObject()
                .put("tableUuid", table.uuid)
                .put("roomUniqueId", table.room != null ? table.room.uniqueId : PoolRoomUniqueId)
                .put("displayId", table.displayId)
                .put("available", table.isAvailable())
                .put("activeGame", table.activeGame)
                .put("publicGame", table.publicGame)
                .put("matchmaking", table.matchmaking)
                .put("options", table.options)
                .put("players", players);
    }

    private GameMessage tableUpdateMessage(Table table) {
        return message("table update", new JsonObject().put("table", tableJson(table).toString()));
    }

    /**
     * To everyone at the table but one, and to everyone browsing its room.
     */
    private void tableUpdate(Table table, RoomClient except) {
        Set<RoomClient> receivers = new LinkedHashSet<>(table.seats.values());
        if (table.room != null) {
            for (RoomClient client : clients.values()) {
                if (client.browsing && client.room == table.room) {
                    receivers.add(client);
                }
            }
        }
        receivers.remove(except);

        for (RoomClient client : receivers) {
            client.connection.send(tableUpdateMessage(table));
        }
    }

    private void seat(RoomClient client, Table table, PlayerPosition position) {
        table.seats.put(position, client);
        client.table = table;
        client.position = position;
        client.readyToPlay = false;
        client.readyToAutoplay = false;

        if (table.host == null) {
            table.host = client;
        }
    }

    private PlayerPosition freeSeat(Table table) {
        for (PlayerPosition position : SeatOrder) {
            if (!table.seats.containsKey(position)) {
                return position;
            }
        }

        return null;
    }

    private void createTable(RoomClient client, Map<String, Object> options, boolean publicGame) {
        if (client.room == null) {
            client.connection.send(message("table join failed", new JsonObject()
                    .put("userReadableMessage", "Please join a game room first.")));
            return;
        }

        try {
            new HeartsGameOptions(options);
        } catch (RuntimeException e) {
            client.connection.send(message("table join failed", new JsonObject()
                    .put("userReadableMessage", "These game options are not offered.")));
            return;
        }

        leavePool(client);
        leaveTable(client);

        Table table = new Table();
        table.room = client.room;
        table.displayId = client.room.nextDisplayId++;
        table.options = options;
        table.publicGame = publicGame;
        tables.put(table.uuid, table);

        seat(client, table, SeatOrder.get(0));

        logger.info("{} created table {} #{} in {}", client.name, table.uuid, table.displayId, table.room.name);

        client.connection.send(message("table joined", new JsonObject().put("table", tableJson(table).toString())));
        tableUpdate(table, client);
    }

    private void joinTable(RoomClient client, String tableUuid, PlayerPosition position) {
        Table table = tables.get(tableUuid);

        String failure = null;
        if (table == null) {
            failure = "This table is no longer available.";
        } else if (client.table == table) {
            client.connection.send(message("table joined", new JsonObject().put("table", tableJson(table).toString())));
            return;
        } else if (table.matchmaking) {
            failure = "This table is not open to join.";
        } else if (table.activeGame) {
            failure = "A game is already in progress at this table.";
        } else if (position != null && table.seats.containsKey(position)) {
            failure = "That seat has been taken.";
        } else if (table.seats.size() >= 4) {
            failure = "This table is full.";
        }

        if (failure != null) {
            client.connection.send(message("table join failed", new JsonObject()
                    .put("tableUuid", tableUuid)
                    .put("userReadableMessage", failure)
                    .put("errorType", "TableUnavailable")));
            return;
        }

        leavePool(client);
        leaveTable(client);

        if (client.room != table.room) {
            client.browsing = false;
            client.room = table.room;
        }

        seat(client, table, position != null ? position : freeSeat(table));
        cancelAutoplayStart(table);

        client.connection.send(message("table joined", new JsonObject().put("table", tableJson(table).toString())));
        tableUpdate(table, client);
    }

    private void leaveTable(RoomClient client) {
        Table table = client.table;
        if (table == null) {
            return;
        }

        table.seats.remove(client.position);
        client.table = null;
        client.position = null;
        client.readyToPlay = false;
        client.readyToAutoplay = false;

        cancelAutoplayStart(table);

        if (table.seats.isEmpty()) {
            tables.remove(table.uuid);
            // Browsers see the table go: no players, not available.
            tableUpdate(table, null);
            return;
        }

        if (table.host == client) {
            table.host = table.seats.values().iterator().next();
        }

        tableUpdate(table, null);
    }

    private void readyToStart(RoomClient client, boolean ready) {
        Table table = client.table;
        if (table == null || table.activeGame) {
            return;
        }

        client.readyToPlay = ready;
        tableUpdate(table, null);

        boolean allReady = true;
        for (RoomClient seated : table.seats.values()) {
            allReady &= seated.readyToPlay;
        }

        if (allReady) {
            startGame(table);
        }
    }

    private void readyToAutoplay(RoomClient client, boolean ready) {
        Table table = client.table;
        if (table == null) {
            return;
        }

        client.readyToAutoplay = ready;
        if (table.activeGame) {
            return;
        }

        tableUpdate(table, null);

        boolean allReady = table.seats.size() == 4 && !table.matchmaking;
        for (RoomClient seated : table.seats.values()) {
            allReady &= seated.readyToAutoplay;
        }

        if (!allReady) {
            cancelAutoplayStart(table);
        } else if (table.autoplayStart == null) {
            table.autoplayStart = scheduler.schedule(() -> {
                synchronized (lock) {
                    table.autoplayStart = null;
                    if (tables.get(table.uuid) == table && !table.activeGame && table.seats.size() == 4) {
                        startGame(table);
                    }
                }
            }, AutoplayCountdownSeconds, TimeUnit.SECONDS);
        }
    }

    private void cancelAutoplayStart(Table table) {
        if (table.autoplayStart != null) {
            table.autoplayStart.cancel(false);
            table.autoplayStart = null;
        }
    }

    private void moveToPosition(RoomClient client, PlayerPosition position) {
        Table table = client.table;
        if (table == null || table.activeGame || table.seats.containsKey(position)) {
            return;
        }

        table.seats.remove(client.position);
        table.seats.put(position, client);
        client.position = position;

        tableUpdate(table, null);
    }

    private void setPublicGame(RoomClient client, String tableUuid, boolean publicGame) {
        Table table = client.table;
        if (table == null || !table.uuid.equals(tableUuid) || table.host != client || table.matchmaking) {
            return;
        }

        table.publicGame = publicGame;
        tableUpdate(table, null);
    }

    /**
     * The players' clients send this after a game; the table opens again.
     */
    private void tableInactive(RoomClient client) {
        Table table = client.table;
        if (table != null && table.activeGame && (table.game == null || table.game.isFinished())) {
            endTableGame(table);
        }
    }

    /**
     * Hands the table's game to the game server and sends its players there.
     */
    private void startGame(Table table) {
        cancelAutoplayStart(table);

        table.activeGame = true;
        table.game = gameServer.createGame(table.options, table.seats);

        if (isRated(table.options)) {
            for (RoomClient client : table.seats.values()) {
                accounts.spendToken(client.userId);
            }
        }

        logger.info("table {} #{} starts game {}", table.uuid, table.displayId, table.game.gameUuid);

        tableUpdate(table, null);

        for (RoomClient client : table.seats.values()) {
            client.connection.send(message("switch server", new JsonObject()
                    .put("serverType", GameServer.ServerType)
                    .put("serverHost", gameServer.getHost())
                    .put("serverPort", gameServer.getPort())
                    .put("pendingGameUuid", table.game.gameUuid)));
        }
    }

    void gameEnded(ServerHeartsGame game) {
        Table table = tableForGame(game);
        if (table != null) {
            endTableGame(table);
        }
    }

    void gameFailedToStart(ServerHeartsGame game) {
        Table table = tableForGame(game);
        if (table == null) {
            return;
        }

        for (RoomClient client : table.seats.values()) {
            client.connection.send(message("start game failed", new JsonObject()
                    .put("gameUuid", game.gameUuid)
                    .put("tableUuid", table.uuid)
                    .put("userReadableMessage", "The game could not be started.")));
        }

        endTableGame(table);
    }

    private void endTableGame(Table table) {
        table.activeGame = false;
        table.game = null;

        for (RoomClient client : table.seats.values()) {
            client.readyToPlay = false;
            client.readyToAutoplay = false;
        }

        if (tables.containsKey(table.uuid)) {
            tableUpdate(table, null);
        }
    }

    private Table tableForGame(ServerHeartsGame game) {
        for (Table table : tables.values()) {
            if (table.game == game) {
                return table;
            }
        }

        return null;
    }

    static boolean isRated(Map<String, Object> options) {
        return options.get("rated") instanceof Number && ((Number)options.get("rated")).intValue() != 0;
    }

    // POOLS

    private GameMessage poolsAvailable(RoomClient client) {
        JsonArray poolsJson = new JsonArray();
        for (Pool pool : pools) {
            int players = pool.waiting.size();
            for (Table table : tables.values()) {
                if (table.pool == pool) {
                    players += table.seats.size();
                }
            }

            poolsJson.add(new JsonObject()
                    .put("appGroupName", client.appGroupName)
                    .put("options", pool.options)
                    .put("players", players));
        }

        return message("pools available", new JsonObject().put("pools", poolsJson.toString()));
    }

    private void joinPool(RoomClient client, JsonObject options) {
        Pool pool = null;
        for (Pool p : pools) {
            if (p.options.toMap().equals(options.toMap())) {
                pool = p;
            }
        }

        if (pool == null) {
            client.connection.send(message("pool join failed", new JsonObject()
                    .put("options", options)
                    .put("userReadableMessage", "This game is no longer offered.")
                    .put("errorType", "PoolUnavailable")));
            return;
        }

        if (client.table != null && client.table.activeGame) {
            client.connection.send(message("pool join failed", new JsonObject()
                    .put("options", options)
                    .put("userReadableMessage", "Please finish your game first.")));
            return;
        }

        // A rated game costs a token (taken when it starts).
        if (isRated(pool.options.toMap()) && !accounts.hasUnlimitedTokens(client.userId) && accounts.getAvailableTokens(client.userId) <= 0) {
            client.connection.send(message("pool join failed", new JsonObject()
                    .put("options", options)
                    .put("userReadableMessage", "You are out of tokens.")
                    .put("errorType", "OutOfTokens")));
            return;
        }

        leaveTable(client);
        if (client.pool != pool) {
            leavePool(client);
            client.pool = pool;
            pool.waiting.add(client);
        }

        client.connection.send(message("pool joined", new JsonObject().put("options", options)));

        if (pool.waiting.size() >= 4) {
            matchPool(pool);
        } else if (pool.matchTimer == null) {
            final Pool waitingPool = pool;
            pool.matchTimer = scheduler.schedule(() -> {
                synchronized (lock) {
                    waitingPool.matchTimer = null;
                    matchPool(waitingPool);
                }
            }, poolWaitSeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * The pool is no longer offered: it leaves the pool list, and joining it fails with
     * "PoolUnavailable" (players already waiting in it are still matched).
     */
    void withdrawPool(Map<String, Object> options) {
        synchronized (lock) {
            pools.removeIf(pool -> pool.options.toMap().equals(options));
        }
    }

    private void leavePool(RoomClient client) {
        Pool pool = client.pool;
        if (pool == null) {
            return;
        }

        pool.waiting.remove(client);
        client.pool = null;

        if (pool.waiting.isEmpty() && pool.matchTimer != null) {
            pool.matchTimer.cancel(false);
            pool.matchTimer = null;
        }
    }

    /**
     * Seats the waiting players, four to a matchmaking table (the AI fills the rest), and starts
     * their games.
     */
    private void matchPool(Pool pool) {
        if (pool.matchTimer != null) {
            pool.matchTimer.cancel(false);
            pool.matchTimer = null;
        }

        while (!pool.waiting.isEmpty()) {
            Table table = new Table();
            table.pool = pool;
            table.displayId = ++poolTableDisplayIds;
            table.options = pool.options.toMap();
            table.matchmaking = true;
            tables.put(table.uuid, table);

            while (!pool.waiting.isEmpty() && table.seats.size() < 4) {
                RoomClient client = pool.waiting.remove(0);
                client.pool = null;
                seat(client, table, freeSeat(table));
            }

            for (RoomClient client : table.seats.values()) {
                client.connection.send(message("table joined", new JsonObject().put("table", tableJson(table).toString())));
            }

            startGame(table);
        }
    }

    // PLAYERS

    /**
     * "send data" playerStatuses: for each user id asked (the payload "12,34"), what that user is
     * doing now, from the connected clients.
     */
    private void playerStatuses(RoomClient client, byte[] payload) {
        JsonObject statuses = new JsonObject();

        String ids = (payload != null) ? new String(payload, StandardCharsets.UTF_8).trim() : "";
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }

            long userId = Long.parseLong(id.trim());
            statuses.put(Long.toString(userId), playerStatus(userId));
        }

        client.connection.send(message("send data", new JsonObject().put("type", "playerStatuses"),
                statuses.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private JsonObject playerStatus(long userId) {
        RoomClient found = null;
        for (RoomClient client : clients.values()) {
            if (client.userId == userId && (found == null || client.table != null)) {
                found = client;
            }
        }

        JsonObject status = new JsonObject();
        if (found == null) {
            status.put("state", "offline");
            if (lastOnlineByUserId.containsKey(userId)) {
                status.put("lastOnline", Long.toString(lastOnlineByUserId.get(userId)));
            }
            return status;
        }

        status.put("appGroupName", found.appGroupName);

        Table table = found.table;
        if (table != null) {
            status.put("state", table.activeGame ? "playing" : "waiting")
                    .put("tableUuid", table.uuid)
                    .put("tableDisplayId", table.displayId)
                    .put("publicGame", table.publicGame)
                    .put("ratedGame", isRated(table.options))
                    .put("slotsAvailable", table.matchmaking ? 0 : 4 - table.seats.size());
            if (table.room != null) {
                status.put("roomUniqueId", table.room.uniqueId).put("roomName", table.room.name);
            }

            String gameStatus = (table.game != null) ? gameServer.getGameStatus(table.game.gameUuid, found.clientUuid) : null;
            if (gameStatus != null) {
                status.put("gameStatus", gameStatus);
            }
        } else {
            status.put("state", "online");
            if (found.room != null) {
                status.put("roomUniqueId", found.room.uniqueId).put("roomName", found.room.name);
            }
        }

        return status;
    }

    /**
     * Each invited user gets the invitation as a push.
     */
    private void inviteFriends(RoomClient client, JsonObject params) {
        for (String id : params.optString("userIds", "").split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }

            push(Long.parseLong(id.trim()), new JsonObject()
                    .put("aps", new JsonObject()
                            .put("alert", client.name + " invited you to a game of Hearts.")
                            .put("sound", "a3guitar.caf"))
                    .put("invite", new JsonObject()
                            .put("uid", client.userId)
                            .put("rid", params.optString("roomUniqueId", null))
                            .put("tid", params.optString("tableUuid", null))));
        }
    }

    /**
     * A push to a user's devices and, as "push notification" with the same notificationId, to
     * their clients that are connected here.
     */
    private void push(long userId, JsonObject userInfo) {
        userInfo.put("notificationId", accounts.push(userId, userInfo.toMap()));
        for (RoomClient client : clients.values()) {
            if (client.userId == userId) {
                client.connection.send(message("push notification", userInfo));
            }
        }
    }

    private boolean isOnline(long userId) {
        for (RoomClient client : clients.values()) {
            if (client.userId == userId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chat goes to the others at the sender's table, not back to the sender.
     */
    private void chat(RoomClient client, JsonObject params) {
        if (client.table == null) {
            return;
        }

        for (RoomClient other : client.table.seats.values()) {
            if (other != client) {
                other.connection.send(message("chat", new JsonObject()
                        .put("sender", client.name)
                        .put("senderId", Long.toString(client.userId))
                        .put("message", params.optString("message", ""))
                        .put("uniqueId", params.optString("uniqueId", UUID.randomUUID().toString()))));
            }
        }
    }
}
