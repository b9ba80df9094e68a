// Stand-in for the game's game server, on this machine. The room server hands it each game to
// start (seats, options); the players' clients come over by "switch server" and join with the
// game's uuid. It accepts the join ("send data" joinServerAccepted, also for a reconnect, after
// which it sends again what the client has not acknowledged), starts the game once everyone is
// there (see ServerHeartsGame), relays game actions and chat, keeps each player's game status,
// sends a heartbeat every few seconds, and gives a seat to the AI when its player leaves or stays
// away too long.
package com.ixdaria.stubs.servers;

import com.galroren.json.JsonObject;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.GameMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GameServer extends MessageServer {
    private static final Logger logger = LoggerFactory.getLogger("StandInGameServer");

    static final String ServerType = "GameServer";

    private final ScheduledExecutorService scheduler;
    private final Map<String, ServerHeartsGame> games = new HashMap<>();
    private final int joinTimeoutSeconds;
    private final int reconnectGraceSeconds;

    private RoomServer roomServer;

    GameServer(Object lock, ScheduledExecutorService scheduler, AccountStore accounts, ApiKeys apiKeys, int joinTimeoutSeconds,
            int reconnectGraceSeconds, int heartbeatIntervalSeconds) {
        super("GameServer", lock, accounts, apiKeys);
        this.scheduler = scheduler;
        this.joinTimeoutSeconds = joinTimeoutSeconds;
        this.reconnectGraceSeconds = reconnectGraceSeconds;

        scheduler.scheduleAtFixedRate(this::sendHeartbeats, heartbeatIntervalSeconds, heartbeatIntervalSeconds, TimeUnit.SECONDS);
    }

    void setRoomServer(RoomServer roomServer) {
        this.roomServer = roomServer;
    }

    /**
     * A game for the given humans; empty seats are played by the AI. Starts when they have all
     * joined, or at the join timeout with whoever came.
     */
    ServerHeartsGame createGame(Map<String, Object> options, Map<PlayerPosition, RoomServer.RoomClient> humans) {
        ServerHeartsGame game = new ServerHeartsGame(this, UUID.randomUUID().toString(), options);
        for (Map.Entry<PlayerPosition, RoomServer.RoomClient> seat : humans.entrySet()) {
            RoomServer.RoomClient client = seat.getValue();
            game.addHumanSeat(seat.getKey(), client.clientUuid, client.userId, client.name, accounts.getRating(client.userId));
        }
        games.put(game.gameUuid, game);

        scheduler.schedule(() -> {
            synchronized (lock) {
                if (games.get(game.gameUuid) == game) {
                    game.startIfReady(true);
                }
            }
        }, joinTimeoutSeconds, TimeUnit.SECONDS);

        return game;
    }

    /**
     * The game status that a player's client last sent ("3/100"), for player statuses.
     */
    String getGameStatus(String gameUuid, String clientUuid) {
        ServerHeartsGame game = games.get(gameUuid);
        ServerHeartsGame.Session session = (game != null) ? game.sessionForClient(clientUuid) : null;

        return (session != null) ? session.gameStatus : null;
    }

    @Override
    void messageReceived(Connection connection, GameMessage message) {
        if (message.getName().equals("join server")) {
            join(connection, message.getParameterJson());
            return;
        }

        ServerHeartsGame.Session session = (ServerHeartsGame.Session)connection.attachment;
        if (session == null) {
            if (message.getName().equals("leave server")) {
                connection.close();
            } else {
                logger.debug("'{}' before a join: ignored", message.getName());
            }
            return;
        }

        if (!session.accept(message)) {
            logger.debug("'{}' seq {} already received: ignored", message.getName(), message.getSequenceNumber());
            return;
        }

        ServerHeartsGame game = session.game();
        switch (message.getName()) {
            case "game action":
                game.actionReceived(session, message);
                break;

            case "game status":
                session.gameStatus = message.getParameterJson().optString("gameStatus", null);
                break;

            case "chat":
                game.chat(session, message);
                break;

            case "leave game":
                game.leave(session);
                break;

            case "leave server":
                // A client that leaves the server during the game does not come back.
                if (!game.isFinished()) {
                    game.leave(session);
                }
                session.connection = null;
                connection.attachment = null;
                connection.close();
                removeIfDone(game);
                break;

            case "heartbeat":
            case "update user":
                // Names stay as they were when the game started.
                break;

            default:
                logger.info("'{}' is not handled by the game server stand-in", message.getName());
                break;
        }
    }

    private void join(Connection connection, JsonObject params) {
        String refusal = checkJoin(params);

        ServerHeartsGame game = null;
        ServerHeartsGame.Session session = null;
        if (refusal == null) {
            game = params.has("gameUuid") ? games.get(params.getString("gameUuid")) : null;
            session = (game != null) ? game.sessionForClient(params.getString("clientUuid")) : null;

            if (session == null || session.seat.userId != params.getLong("userId")) {
                refusal = "This game is no longer available.";
            } else if (session.left) {
                refusal = "You are no longer in this game.";
            }
        }

        if (refusal != null) {
            logger.info("join refused: {}", refusal);
            connection.send(joinRejected(ServerType, refusal));
            return;
        }

        boolean reconnect = "true".equals(params.optString("reconnect", "false"));
        long acknowledged = params.has("ack") ? params.getLong("ack") : 0;

        if (session.dropTimer != null) {
            session.dropTimer.cancel(false);
            session.dropTimer = null;
        }

        session.joined = true;
        session.attach(connection, reconnect, acknowledged, joinAccepted(ServerType, session.seat.clientUuid));

        logger.info("{} joined game {}{}", session.seat.name, game.gameUuid, reconnect ? " again" : "");

        game.startIfReady(false);
    }

    @Override
    void connectionClosed(Connection connection) {
        super.connectionClosed(connection);

        ServerHeartsGame.Session session = (ServerHeartsGame.Session)connection.attachment;
        if (session == null || session.connection != connection) {
            return;
        }

        session.connection = null;

        ServerHeartsGame game = session.game();
        if (game.isFinished() || session.left) {
            removeIfDone(game);
            return;
        }

        // The client may reconnect (it tries for about 40 s); after the grace the AI takes over.
        session.dropTimer = scheduler.schedule(() -> {
            synchronized (lock) {
                if (session.connection == null && !session.left) {
                    game.leave(session);
                    removeIfDone(game);
                }
            }
        }, reconnectGraceSeconds, TimeUnit.SECONDS);
    }

    /**
     * Called by the game when it has ended (result sent, or every human gone).
     */
    void gameEnded(ServerHeartsGame game) {
        roomServer.gameEnded(game);
        removeIfDone(game);
    }

    void gameFailedToStart(ServerHeartsGame game) {
        games.remove(game.gameUuid);
        roomServer.gameFailedToStart(game);
    }

    private void removeIfDone(ServerHeartsGame game) {
        if (!game.isFinished()) {
            return;
        }

        for (ServerHeartsGame.Session session : game.sessions()) {
            if (session.connection != null) {
                return;
            }
        }

        games.remove(game.gameUuid);
    }

    private void sendHeartbeats() {
        synchronized (lock) {
            for (ServerHeartsGame game : new ArrayList<>(games.values())) {
                for (ServerHeartsGame.Session session : game.sessions()) {
                    if (session.connection != null) {
                        session.sendUnsequenced(message("heartbeat", new JsonObject()));
                    }
                }
            }
        }
    }
}
