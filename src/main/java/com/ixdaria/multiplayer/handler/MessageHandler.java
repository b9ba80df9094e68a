/*
 * Base class for the per-message handlers that the dispatcher selects by message name. Each new
 * handler asks the dependency injector for thirteen shared services, including both server
 * connections, the multiplayer state, delegates, controller, message utilities and notification
 * center. Subclasses implement handle and may override handleMessagesInBackground to run without
 * waiting for an activity. Because every handler instance requests the same dependencies, they all
 * see the same multiplayer state and connections.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.TokenService;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.MessageFactory;
import com.ixdaria.multiplayer.MessageUtils;
import com.ixdaria.multiplayer.MultiplayerActivityMonitorDelegate;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerDelegate;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.ServerConnection;
import com.ixdaria.notification.NotificationCenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MessageHandler {

    /**
     * Shared static logger, so subclasses such as GameStateMessageHandler log under the
     * MessageHandler class name.
     */
    protected static final Logger logger = LoggerFactory.getLogger(MessageHandler.class);

    /**
     * The booted handlers check connection status on these two connections before deciding to
     * leave or disconnect.
     */
    protected ServerConnection gameServerConnection;

    protected ServerConnection roomServerConnection;

    protected MessageFactory messageFactory;

    /**
     * State shared by every handler: current game, table, pools, results and the queues of remote
     * actions and decks.
     */
    protected MultiplayerState multiplayerState;

    protected MultiplayerDelegate multiplayerDelegate;

    protected MultiplayerUiDelegate multiplayerUiDelegate;

    protected AccountService accountService;

    protected Analytics analytics;

    protected TokenService tokenService;

    protected MultiplayerController multiplayerController;

    protected NotificationCenter notificationCenter;

    /**
     * Extracts typed values such as positions, table info, pool options and readable text from
     * message parameters.
     */
    protected MessageUtils messageUtils;

    /**
     * The field name differs from its type; the injector request below uses the type's name as the
     * registered key.
     */
    protected MultiplayerActivityMonitorDelegate multiplayerActivityController;

    /**
     * The second argument of each request is the registered name and must match the registration
     * exactly. For example, "GameServerConnection" is the name ServerConnections registers, and
     * the UI delegate is requested as "MultiplayerUIDelegate" with capital UI.
     */
    public MessageHandler() {
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "TokenService", "tokenService");
        DependencyInjector.requestInjection(this, "GameServerConnection", "gameServerConnection");
        DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUiDelegate");
        DependencyInjector.requestInjection(this, "RoomServerConnection", "roomServerConnection");
        DependencyInjector.requestInjection(this, "MessageFactory", "messageFactory");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerActivityMonitorDelegate", "multiplayerActivityController");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MessageUtils", "messageUtils");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
    }

    /**
     * Called with one message at a time, either straight from the dispatcher or while it drains
     * its queue.
     */
    public abstract void handle(GameMessage message);

    // Handlers returning true are run immediately; others are queued until there is a current activity.
    public boolean handleMessagesInBackground() {
        return false;
    }

    /**
     * Each setter replaces one dependency; there is one for every field named in the constructor's
     * injection requests.
     */
    public void setMultiplayerController(MultiplayerController multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setGameServerConnection(ServerConnection gameServerConnection) {
        this.gameServerConnection = gameServerConnection;
    }

    public void setRoomServerConnection(ServerConnection roomServerConnection) {
        this.roomServerConnection = roomServerConnection;
    }

    public void setMessageFactory(MessageFactory messageFactory) {
        this.messageFactory = messageFactory;
    }

    public void setMultiplayerDelegate(MultiplayerDelegate multiplayerDelegate) {
        this.multiplayerDelegate = multiplayerDelegate;
    }

    public void setMultiplayerUiDelegate(MultiplayerUiDelegate multiplayerUiDelegate) {
        this.multiplayerUiDelegate = multiplayerUiDelegate;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setTokenService(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    public void setMessageUtils(MessageUtils messageUtils) {
        this.messageUtils = messageUtils;
    }

    public void setMultiplayerActivityController(MultiplayerActivityMonitorDelegate multiplayerActivityController) {
        this.multiplayerActivityController = multiplayerActivityController;
    }
}
