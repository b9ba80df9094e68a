// Stand-in for one game on the game's game server: a real HeartsGame of the project's own classes
// runs here. Every seat is a CardGameAsynchronousAIPlayer, as on the client: a human's seat is
// networked and plays the actions its client sends; an AI seat (an empty seat, a human who did not
// come, left or was gone too long) plays the HeartsAIEngine's choice. Each action is relayed to
// the other humans as "game action" (position + JsonSerializer payload); each hand's shuffled deck
// goes out as "game deck" before the hand is dealt here; the end brings "game result" with rating
// changes. Messages to a human carry sequence numbers and are kept, so a client that reconnects
// gets what it missed. Every method runs under the servers' lock.
package com.ixdaria.stubs.servers;

import com.galroren.json.JsonArray;
import com.galroren.json.JsonObject;
import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameAIPlayer;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.CardGameUtils;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsGameOptions;
import com.ixdaria.cardgame.hearts.HeartsKeyedObjectFactory;
import com.ixdaria.cardgame.hearts.action.HeartsExchangeAction;
import com.ixdaria.cardgame.hearts.action.ShootersChoiceAction;
import com.ixdaria.cardgame.hearts.ai.HeartsAIEngine;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.json.JsonSerializer;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.notification.NotificationObserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ServerHeartsGame {
    private static final Logger logger = LoggerFactory.getLogger("StandInHeartsGame");

    /** Rating points at stake between two players of a rated game (Elo, split over three opponents). */
    private static final double RatingFactor = 32.0 / 3.0;

    /** Bounds one pass of play; a whole hand needs fewer than 60 actions. */
    private static final int MaxActionsPerPass = 2000;

    /**
     * A human client's side of the game: its connection (when connected) and the numbered
     * messages sent to it.
     */
    static class Session {
        final Seat seat;
        Connection connection;
        boolean joined;
        boolean left;
        String gameStatus;
        ScheduledFuture<?> dropTimer;

        private long nextSequenceNumber;
        private long lastReceivedSequenceNumber;
        private final List<GameMessage> sent = new ArrayList<>();

        Session(Seat seat) {
            this.seat = seat;
        }

        ServerHeartsGame game() {
            return seat.game;
        }

        /**
         * Numbers and keeps the message, and sends it when connected.
         */
        void sendSequenced(GameMessage message) {
            message.setSequenceNumber(++nextSequenceNumber);
            sent.add(message);
            transmit(message);
        }

        void sendUnsequenced(GameMessage message) {
            transmit(message);
        }

        private void transmit(GameMessage message) {
            if (connection != null) {
                message.setAckNumber(lastReceivedSequenceNumber);
                connection.send(message);
            }
        }

        /**
         * Takes a new connection: a fresh join restarts the client's numbering; everything the
         * client has not acknowledged (its join's ack) is sent again after the acceptance.
         */
        void attach(Connection newConnection, boolean reconnect, long clientAcknowledged, GameMessage acceptance) {
            if (connection != null && connection != newConnection) {
                connection.attachment = null;
                connection.close();
            }

            connection = newConnection;
            connection.attachment = this;

            if (!reconnect) {
                lastReceivedSequenceNumber = 0;
            }

            sendUnsequenced(acceptance);

            for (GameMessage message : sent) {
                if (message.getSequenceNumber() > clientAcknowledged) {
                    transmit(message);
                }
            }
        }

        /**
         * False for a message that was already received (a resend after a reconnect).
         * Unnumbered messages (heartbeat, game status, chat without seq) always pass.
         */
        boolean accept(GameMessage message) {
            Long sequenceNumber = message.getSequenceNumber();
            if (sequenceNumber == null) {
                return true;
            }

            if (sequenceNumber <= lastReceivedSequenceNumber) {
                return false;
            }

            lastReceivedSequenceNumber = sequenceNumber;

            return true;
        }
    }

    /**
     * A seat: a human's (clientUuid set) or an AI's.
     */
    static class Seat {
        final ServerHeartsGame game;
        final PlayerPosition position;
        final String clientUuid;
        final long userId;
        final String name;
        /** The human's rating; null while unrated, and for the AI. */
        final Integer rating;
        final Session session;

        CardGameAsynchronousAIPlayer player;

        Seat(ServerHeartsGame game, PlayerPosition position, String clientUuid, long userId, String name, Integer rating) {
            this.game = game;
            this.position = position;
            this.clientUuid = clientUuid;
            this.userId = userId;
            this.name = name;
            this.rating = rating;
            this.session = (clientUuid != null) ? new Session(this) : null;
        }

        /** The rating that rating changes start from. */
        int ratingForChanges() {
            return (rating != null) ? rating : AccountStore.InitialRating;
        }

        /** A human who is (still) playing this seat. */
        boolean isPlayedByHuman() {
            return session != null && !session.left;
        }
    }

    /** A human's action that waits until its seat is asked to play. */
    private static class PendingAction {
        final Seat seat;
        final Action action;

        PendingAction(Seat seat, Action action) {
            this.seat = seat;
            this.action = action;
        }
    }

    final String gameUuid;
    final boolean rated;

    private final GameServer server;
    private final Map<String, Object> options;
    private final Map<PlayerPosition, Seat> seats = new EnumMap<>(PlayerPosition.class);
    private final List<PendingAction> pendingActions = new ArrayList<>();
    private final JsonSerializer serializer;

    private final NotificationCenter notifications = new UnobservedNotificationCenter();

    private HeartsGame game;
    private boolean started;
    private boolean finished;
    private boolean dealPending;

    ServerHeartsGame(GameServer server, String gameUuid, Map<String, Object> options) {
        this.server = server;
        this.gameUuid = gameUuid;
        this.options = options;
        this.rated = RoomServer.isRated(options);

        // The project's serializer for this game: players in received actions become this game's
        // players at the same position.
        serializer = new JsonSerializer();
        serializer.setObjectFactory(new HeartsKeyedObjectFactory());
        serializer.setJsonUnarchiverDelegate((coder, object) -> {
            if (object instanceof Player && game != null) {
                return game.playerWithPosition(((Player)object).getPosition());
            }

            return null;
        });
    }

    void addHumanSeat(PlayerPosition position, String clientUuid, long userId, String name, Integer rating) {
        seats.put(position, new Seat(this, position, clientUuid, userId, name, rating));
    }

    Session sessionForClient(String clientUuid) {
        for (Seat seat : seats.values()) {
            if (seat.session != null && seat.session.seat.clientUuid.equals(clientUuid)) {
                return seat.session;
            }
        }

        return null;
    }

    List<Session> sessions() {
        List<Session> sessions = new ArrayList<>();
        for (Seat seat : seats.values()) {
            if (seat.session != null) {
                sessions.add(seat.session);
            }
        }

        return sessions;
    }

    boolean isStarted() {
        return started;
    }

    boolean isFinished() {
        return finished;
    }

    /**
     * Starts once every human has joined; the servers call it again after the join timeout with
     * force, when the missing humans' seats go to the AI from the start.
     */
    void startIfReady(boolean force) {
        if (started) {
            return;
        }

        boolean anyJoined = false;
        boolean allJoined = true;
        for (Session session : sessions()) {
            if (session.joined && !session.left) {
                anyJoined = true;
            } else if (!session.left) {
                allJoined = false;
            }
        }

        if (!anyJoined) {
            if (force || sessions().stream().allMatch(s -> s.left)) {
                server.gameFailedToStart(this);
            }
            return;
        }

        if (!allJoined && !force) {
            return;
        }

        for (Session session : sessions()) {
            if (!session.joined) {
                session.left = true;
            }
        }

        start();
    }

    private void start() {
        started = true;

        List<Player> players = new ArrayList<>();
        for (PlayerPosition position : PlayerPosition.values()) {
            Seat seat = seats.get(position);
            if (seat == null) {
                seat = new Seat(this, position, null, 0, null, null);
                seats.put(position, seat);
            }

            seat.player = new CardGameAsynchronousAIPlayer(new HeartsAIEngine());
            seat.player.setPosition(position);

            if (seat.isPlayedByHuman()) {
                seat.player.setNetworked(true);
                seat.player.setAi(false);
                seat.player.setName(seat.name);
            }

            players.add(seat.player);
        }

        for (Player player : players) {
            if (player.isAi()) {
                player.setName(CardGameAIPlayer.generateAiName(player, players));
            }
        }

        game = new HeartsGame(players, new HeartsGameOptions(options));
        game.setMultiplayer(true);
        // The deck of each hand is made here, sent, then dealt in advance().
        game.setCardGameDelegate(expectedGame -> dealPending = true);

        // The state goes out before the first hand, so each client deals it from the first deck.
        GameMessage startGame = MessageServer.message("start game", new JsonObject().put("playerInfos", playerInfos().toString()));
        byte[] state = serializer.serialize(game).getBytes(StandardCharsets.UTF_8);
        for (Session session : activeSessions(null)) {
            session.sendSequenced(copy(startGame));
            session.sendSequenced(MessageServer.message("game state", new JsonObject(), state));
        }

        logger.info("game {} started: {}", gameUuid, players);

        keepNotificationsHere();
        game.startGame();
        advance();
    }

    /**
     * The game and its hand ask the DependencyInjector for the app's "NotificationCenter" when
     * they are made (and get it again whenever one is registered); this game's notifications must
     * not reach the client's observers in the same JVM, so they go to a center of their own that
     * nobody observes. (The project's notification centers register themselves with the injector
     * when made, so this one is not one of them.)
     */
    private void keepNotificationsHere() {
        game.setNotificationCenter(notifications);
        if (game.getCurrentHand() != null) {
            game.getCurrentHand().setNotificationCenter(notifications);
        }
    }

    /**
     * A human's "game action": decoded with this game's serializer, played once its seat is asked
     * to play (at once, as a rule).
     */
    void actionReceived(Session session, GameMessage message) {
        if (!started || finished || session.left) {
            return;
        }

        PlayerPosition position = PlayerPosition.valueOf(message.getParameterJson().getString("position"));
        if (position != session.seat.position) {
            logger.warn("game {}: {} sent an action for {}", gameUuid, session.seat.position, position);
            return;
        }

        Action action = (Action)serializer.deserialize(new String(message.getPayload(), StandardCharsets.UTF_8));
        pendingActions.add(new PendingAction(session.seat, action));

        advance();
    }

    /**
     * Plays on until a human has to act: deals a pending hand (deck first), plays the humans'
     * waiting actions and the AI seats' moves, and ends the game when it is over.
     */
    private void advance() {
        for (int i = 0; i < MaxActionsPerPass && !finished; i++) {
            keepNotificationsHere();

            if (dealPending) {
                dealPending = false;

                List<Card> deck = game.createDeck();
                CardGameUtils.shuffleDeck(deck);

                byte[] payload = serializer.serialize(deck).getBytes(StandardCharsets.UTF_8);
                for (Session session : activeSessions(null)) {
                    session.sendSequenced(MessageServer.message("game deck", new JsonObject(), payload));
                }

                game.startNewHandWithShuffledDeck(deck);
                continue;
            }

            if (game.isGameOver()) {
                finish();
                return;
            }

            if (playPendingHumanAction()) {
                continue;
            }

            Seat aiSeat = null;
            for (Seat seat : seats.values()) {
                if (!seat.player.isNetworked() && seat.player.isAwaitingPlay()) {
                    aiSeat = seat;
                    break;
                }
            }

            if (aiSeat == null) {
                return;
            }

            Action action = aiSeat.player.makeAsynchronousPlay();
            relay(aiSeat, action);
        }
    }

    private boolean playPendingHumanAction() {
        Iterator<PendingAction> i = pendingActions.iterator();
        while (i.hasNext()) {
            PendingAction pending = i.next();
            CardGameAsynchronousAIPlayer player = pending.seat.player;

            if (!player.isNetworked()) {
                // The seat went to the AI meanwhile.
                i.remove();
                continue;
            }

            if (player.isAwaitingPlay()) {
                i.remove();

                if (!isAllowed(pending.seat, pending.action)) {
                    logger.warn("game {}: {} may not play {}: ignored", gameUuid, pending.seat.position, pending.action);
                    continue;
                }

                player.playAction(pending.action);
                relay(pending.seat, pending.action);

                return true;
            }
        }

        return false;
    }

    /**
     * Whether the action is one the seat was offered (the cards of an exchange must be three of
     * its own).
     */
    private boolean isAllowed(Seat seat, Action action) {
        List<? extends Action> available = seat.player.getAvailableActions();

        if (action instanceof PlayCardAction) {
            Card card = ((PlayCardAction)action).getCard();
            for (Action offered : available) {
                if (offered instanceof PlayCardAction && ((PlayCardAction)offered).getCard().equals(card)) {
                    return true;
                }
            }
        } else if (action instanceof HeartsExchangeAction) {
            HeartsExchangeAction exchange = (HeartsExchangeAction)action;
            List<Card> cards = new ArrayList<>();
            cards.add(exchange.getC1());
            cards.add(exchange.getC2());
            cards.add(exchange.getC3());

            return available.stream().anyMatch(a -> a instanceof HeartsExchangeAction)
                    && exchange.getPlayer() == seat.player
                    && !cards.contains(null)
                    && new HashSet<>(cards).size() == 3
                    && game.getCurrentHand().getHandForPlayer(seat.player).getCards().containsAll(cards);
        } else if (action instanceof ShootersChoiceAction) {
            return available.stream().anyMatch(a -> a instanceof ShootersChoiceAction)
                    && ((ShootersChoiceAction)action).getChoice() != null;
        }

        return false;
    }

    /**
     * Sends the seat's action to every other human.
     */
    private void relay(Seat actor, Action action) {
        byte[] payload = serializer.serialize(action).getBytes(StandardCharsets.UTF_8);

        for (Session session : activeSessions(actor.session)) {
            session.sendSequenced(MessageServer.message("game action", new JsonObject().put("position", actor.position.name()), payload));
        }
    }

    /**
     * The human leaves the game (or is gone): the AI plays the seat from here on, and the others
     * are told.
     */
    void leave(Session session) {
        if (session.left) {
            return;
        }

        session.left = true;
        if (session.dropTimer != null) {
            session.dropTimer.cancel(false);
            session.dropTimer = null;
        }

        if (!started) {
            startIfReady(false);
            return;
        }

        if (finished) {
            return;
        }

        CardGameAsynchronousAIPlayer player = session.seat.player;
        String aiName = CardGameAIPlayer.generateAiName(player, game.getPlayers());
        player.setNetworked(false);
        player.setAi(true);
        player.setName(aiName);

        logger.info("game {}: {} left, the AI plays as {}", gameUuid, session.seat.name, aiName);

        GameMessage switched = MessageServer.message("player switched to ai", new JsonObject()
                .put("position", session.seat.position.name())
                .put("name", aiName));
        GameMessage updatePlayers = MessageServer.message("update players", new JsonObject().put("playerInfos", playerInfos().toString()));
        for (Session other : activeSessions(null)) {
            other.sendSequenced(copy(switched));
            other.sendSequenced(copy(updatePlayers));
        }

        if (activeSessions(null).isEmpty()) {
            // Nobody is left to watch: the game ends here.
            finished = true;
            server.gameEnded(this);
            return;
        }

        advance();
    }

    /**
     * Chat goes to the other humans of the game, not back to the sender.
     */
    void chat(Session sender, GameMessage message) {
        JsonObject params = message.getParameterJson();
        GameMessage chat = MessageServer.message("chat", new JsonObject()
                .put("sender", sender.seat.name)
                .put("senderId", Long.toString(sender.seat.userId))
                .put("message", params.optString("message", ""))
                .put("uniqueId", params.optString("uniqueId", java.util.UUID.randomUUID().toString())));

        for (Session session : activeSessions(sender)) {
            session.sendSequenced(copy(chat));
        }
    }

    /**
     * "game result": each seat's win and rating change (rated games: Elo between every two
     * seats by final score; AI seats count at the initial rating and keep nothing).
     */
    private void finish() {
        finished = true;

        List<Seat> order = new ArrayList<>(seats.values());
        int[] changes = new int[order.size()];
        if (rated) {
            for (int i = 0; i < order.size(); i++) {
                double change = 0;
                for (int j = 0; j < order.size(); j++) {
                    if (i == j) {
                        continue;
                    }

                    int scoreI = game.scoreForPlayer(order.get(i).player);
                    int scoreJ = game.scoreForPlayer(order.get(j).player);
                    double actual = scoreI < scoreJ ? 1.0 : (scoreI == scoreJ ? 0.5 : 0.0);
                    double expected = 1.0 / (1.0 + Math.pow(10.0, (order.get(j).ratingForChanges() - order.get(i).ratingForChanges()) / 400.0));
                    change += RatingFactor * (actual - expected);
                }
                changes[i] = (int)Math.round(change);
            }
        }

        JsonArray results = new JsonArray();
        for (int i = 0; i < order.size(); i++) {
            Seat seat = order.get(i);
            int rating = seat.ratingForChanges() + changes[i];
            if (rated && seat.clientUuid != null) {
                rating = server.accounts.applyRatingChange(seat.userId, changes[i]);
            }

            JsonObject player = playerInfo(seat).put("rating", rating);
            if (seat.player.isAi()) {
                player.put("name", seat.player.getName());
            }

            results.add(new JsonObject()
                    .put("ratingChange", changes[i])
                    .put("wonGame", game.playerDidWin(seat.player))
                    .put("player", player));
        }

        logger.info("game {} over: {}", gameUuid, results);

        GameMessage gameResult = MessageServer.message("game result", new JsonObject().put("playerResults", results));
        for (Session session : activeSessions(null)) {
            session.sendSequenced(copy(gameResult));
        }

        server.gameEnded(this);
    }

    /**
     * The humans still playing, as "playerInfos": a JSON object of PlayerInfo objects.
     */
    private JsonObject playerInfos() {
        JsonObject infos = new JsonObject();
        for (Seat seat : seats.values()) {
            if (seat.isPlayedByHuman()) {
                infos.put(seat.position.name(), playerInfo(seat));
            }
        }

        return infos;
    }

    private JsonObject playerInfo(Seat seat) {
        JsonObject info = new JsonObject()
                .put("clientUuid", seat.clientUuid != null ? seat.clientUuid : "ai-" + seat.position.name())
                .put("userId", seat.userId)
                .put("name", seat.name != null ? seat.name : seat.player.getName())
                .put("position", seat.position.name())
                .put("gameServerInstanceUuid", server.serverInstanceUuid);
        if (seat.rating != null) {
            info.put("rating", seat.rating);
        }

        return info;
    }

    /** The humans still in the game, but one. */
    private List<Session> activeSessions(Session except) {
        List<Session> active = new ArrayList<>();
        for (Session session : sessions()) {
            if (!session.left && session != except) {
                active.add(session);
            }
        }

        return active;
    }

    /**
     * Takes the server game's notifications; nothing observes them.
     */
    private static class UnobservedNotificationCenter implements NotificationCenter {
        @Override
        public void addObserver(Object observer, String selector, String notificationName) {
        }

        @Override
        public void addObserver(Object observer, String selector, String notificationName, Object object) {
        }

        @Override
        public void addObserver(NotificationObserver observer, String notificationName) {
        }

        @Override
        public void removeObserver(Object observer) {
        }

        @Override
        public void removeObserver(Object observer, String notificationName) {
        }

        @Override
        public void removeObserver(Object observer, String notificationName, Object object) {
        }

        @Override
        public void postNotification(String notificationName, Map<String, Object> userInfo) {
        }

        @Override
        public void postNotification(String notificationName, Object object, Map<String, Object> userInfo) {
        }
    }

    /** Each receiver gets its own copy, since its number is written into the message. */
    private static GameMessage copy(GameMessage message) {
        return new GameMessage(message.getName(), new JsonObject(message.getParameterJson().toString()), message.getPayload());
    }
}
