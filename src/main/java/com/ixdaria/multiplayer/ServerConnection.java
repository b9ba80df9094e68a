/*
 * Manages one client connection to a multiplayer game server over a TLS socket: it opens the
 * socket, sends a signed join message, waits for the server's acknowledgement and keeps the link
 * alive with heartbeats. Outgoing messages go through sendMessage, which either encodes and writes
 * them or queues them while a connect or reconnect is in progress. Incoming bytes arrive through
 * the socket delegate callbacks, are decoded and pass through handleMessage to the injected
 * handler. When reconnect is in use, sequenced messages are numbered and kept for resending until
 * acknowledged. Main-looper Handlers act as timers for heartbeats, connection timeouts, delayed
 * disconnects, reconnect attempts and server silence, and disconnect cancels all of them.
 */
package com.ixdaria.multiplayer;

import android.os.Handler;
import android.os.Looper;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.model.User;
import com.ixdaria.accountclient.util.AccountUtils;
import com.ixdaria.android.AndroidSocket;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.handler.MessageHandler;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.exception.ExceptionHandler;
import com.galroren.hash.Hasher;
import com.galroren.hash.Md5Hasher;
import com.galroren.security.HmacSha256Signer;
import com.galroren.security.SecurityUtil;
import com.galroren.security.Signer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConnection implements AndroidSocket.AndroidSocketDelegate {
    /**
     * AppConfig keys whose defaults are registered in the constructor; the timing values are in
     * seconds and are multiplied by 1000 where they are used.
     */
    private static final String ASServerConnectionMaxReconnectTriesKey = "ASServerConnectionMaxReconnectTriesKey";
    private static final String ASServerConnectionDelayBetweenReconnectTriesKey = "ASServerConnectionDelayBetweenReconnectTriesKey";
    private static final String ASServerConnectionReconnectEnabledKey = "ASServerConnectionReconnectEnabledKey";
    private static final String ServerDisconnectedTimeoutKey = "ASServerDisconnectedTimeoutKey";

    public static final String ServerConnectionDidDisconnectNotification = "ServerConnectionDidDisconnectNotification";
    public static final String ServerConnectionSessionAttribute = "ServerConnectionSessionAttribute";
    public static final String UserInfoServerConnectionKey = "UserInfoServerConnectionKey";

    private static final String HeartbeatIntervalSecondsKey = "ASHeartbeatIntervalSecondsKey";
    private static final String ConnectionTimeoutSecondsKey = "MultiplayerConnectionTimeoutSeconds";

    private final static Logger logger = LoggerFactory.getLogger("ServerConnection");

    /**
     * Both values are passed to SecurityUtil.sign when the join message is built, and only kApiKpu
     * is also placed in the join payload.
     */
    private final static String kApiKpr = "API_PRIVATE_KEY_PLACEHOLDER";
    private final static String kApiKpu = "API_PUBLIC_KEY_PLACEHOLDER";

    /**
     * Messages held back while connecting or reconnecting; acknowledgedByServer sends them in
     * order and then empties the list.
     */
    private List<GameMessage> queuedMessages = new ArrayList<GameMessage>();

    /**
     * Sequenced clones in the order they were sent, so their sequence numbers rise; handleMessage
     * trims acknowledged ones and reconnectSucceeded resends the rest.
     */
    List<GameMessage> unAckedSentMessages = new ArrayList<GameMessage>();

    /**
     * Last sequence number handed out; the pre-increment in sendMessage makes the first sequenced
     * message number 1 after each reset.
     */
    long sendSequenceNumber = 0;
    /**
     * Highest sequence number accepted from the server; it is stamped as the ack number on every
     * outgoing message while reconnect is in use.
     */
    long receiveSequenceNumber = 0;

    private AppConfig appConfig;

    private User connectedUser;
    private AccountService accountService;
    private AccountUtils accountUtils;
    private Analytics analytics;
    private MultiplayerState multiplayerState;

    private NotificationCenter notificationCenter;
    private MessageFactory messageFactory;
    private ExceptionHandler exceptionHandler;
    /**
     * connect sets connecting, disconnect clears both flags, and setConnected and setConnecting
     * let outside code change them.
     */
    private boolean connecting = false;
    private boolean connected = false;

    private boolean switchingServers = false;
    private boolean reconnecting;

    /**
     * Set only by disconnect(true) and cleared by connect; while it is set, the socket disconnect
     * and failure callbacks do nothing beyond logging and analytics.
     */
    private boolean userInitiatedDisconnect;

    private String serverType;
    private String serverInstanceUuid;
    private String serverInstancePublicHost;
    private int serverInstancePublicPort;

    private boolean supportsReconnect;

    /**
     * Worked out from supportsReconnect and the config flag each time resetReconnectState runs; it
     * gates sequencing, ack trimming and the retry path.
     */
    boolean usesReconnect;

    private AndroidSocket socket;
    private MultiplayerDelegate<?, ?> multiplayerDelegate;

    private Hasher<String, String> privateKeyHasher = new Md5Hasher();
    private Signer signer = new HmacSha256Signer();

    private Handler heartbeatTimer;
    private Handler disconnectTimer;
    private Handler checkConnectionStatusTimer;

    private ProtocolDecoder protocolDecoder;
    private ProtocolEncoder protocolEncoder;
    private MessageHandler mainMessageHandler;

    /**
     * The injection requests must fill the fields at once, since appConfig and notificationCenter
     * are used further down in the constructor.
     */
    public ServerConnection() {
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");
        DependencyInjector.requestInjection(this, "MessageFactory", "messageFactory");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "DelegatingMessageHandler", "mainMessageHandler");

        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "AccountUtils", "accountUtils");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");

        protocolDecoder = new ProtocolDecoder();
        protocolEncoder = new ProtocolEncoder();

        appConfig.registerDefaultValue(HeartbeatIntervalSecondsKey, 15);
        appConfig.registerDefaultValue(ConnectionTimeoutSecondsKey, 15);
        appConfig.registerDefaultValue(ASServerConnectionReconnectEnabledKey, true);
        appConfig.registerDefaultValue(ASServerConnectionMaxReconnectTriesKey, 4);
        appConfig.registerDefaultValue(ASServerConnectionDelayBetweenReconnectTriesKey, 10);
        appConfig.registerDefaultValue(ServerDisconnectedTimeoutKey, 25);

        // currentUserDidUpdate is registered by name, so renaming that method breaks the observer.
        notificationCenter.addObserver(this, "currentUserDidUpdate", "CurrentUserDidUpdateNotification");
    }

    Handler reconnectTimer;
    Handler disconnectedTimeoutTimer;
    /**
     * Counts attempts since the last reset or successful reconnect; it also decides whether the
     * next attempt waits.
     */
    int reconnectTries;

    /**
     * Called from connect and disconnect, so a setSupportsReconnect call only takes effect at the
     * next of these. Example: with supportsReconnect false, usesReconnect is false whatever the
     * config says.
     */
    protected void resetReconnectState() {
        usesReconnect = supportsReconnect && appConfig.getBoolean(ASServerConnectionReconnectEnabledKey);
        reconnectTries = 0;
        sendSequenceNumber = 0;
        receiveSequenceNumber = 0;
        unAckedSentMessages.clear();

        if (reconnectTimer != null) {
            reconnectTimer.removeCallbacksAndMessages(null);
            reconnectTimer = null;
        }

        if (disconnectedTimeoutTimer != null) {
            disconnectedTimeoutTimer.removeCallbacksAndMessages(null);
            disconnectedTimeoutTimer = null;
        }
    }

    /**
     * Dials the host and port stored by the setters, not the arguments last given to connect.
     * reconnecting is set first so that the join sent from socketDidConnect carries
     * reconnect=true.
     */
    protected void reconnect() {
        logger.debug("Attempt Reconnect");

        reconnecting = true;

        SocketFactory socketFactory = createSocketFactory();
        if (socketFactory == null) {
            reconnecting = false;
            logger.error("Error while creating socket factory for reconnect");

            // A missing factory counts as a failed attempt and uses up one try.
            attemptReconnectAfterDelay();
            return;
        }

        // Replacing the field makes callbacks from any older socket fail the identity checks in
        // the delegate methods.
        socket = new AndroidSocket(this, new Handler(Looper.getMainLooper()));
        socket.connect(socketFactory, serverInstancePublicHost, serverInstancePublicPort);

        analytics.trackEvent("Multiplayer/Experience/ReconnectAttempt", new HashMap<>());
    }

    protected void attemptReconnectAfterDelay() {

        // The count is checked before it is increased. With the default limit of 4, counts 0 to 4
        // pass, giving five attempts: the first right away and the rest 10 s apart.
        if (usesReconnect && reconnectTries <= appConfig.getInteger(ASServerConnectionMaxReconnectTriesKey)) {
            if (socket != null) {
                // The delegate is detached first so that closing the old socket does not call
                // socketDidDisconnect and start a second retry.
                socket.setDelegate(null);
                socket.disconnect();
            }

            notificationCenter.postNotification("ServerConnectionWillAttemptReconnectNotification", this, null);

            long delay = 0l;
            if (reconnectTries > 0) {
                delay = appConfig.getInteger(ASServerConnectionDelayBetweenReconnectTriesKey);
            }

            reconnectTries++;

            // Cancels any pending attempt so that only one reconnect is ever queued.
            if (reconnectTimer != null) {
                reconnectTimer.removeCallbacksAndMessages(null);
            }

            reconnectTimer = new Handler(Looper.getMainLooper());
            reconnectTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reconnect();
                }
            }, delay * 1000l);

        } else {
            // Retries are off or used up, so the connection is torn down as not user-initiated.
            disconnect(false);
        }
    }

    /**
     * reconnecting is cleared before resending, otherwise sendMessage would queue the resends.
     * Resent messages are already marked as sent, so sendMessage only refreshes their ack number
     * and neither renumbers them nor adds them to the list again.
     */
    public void reconnectSucceeded() {
        reconnecting = false;
        reconnectTries = 0;

        for (GameMessage m : unAckedSentMessages) {
            sendMessage(m);
        }

        // Also cancels the connection-timeout check and flushes the messages queued during the
        // outage.
        acknowledgedByServer();

        analytics.trackEvent("Multiplayer/Experience/ReconnectSuccess", new HashMap<>());
    }

    /**
     * Returns null only if the debug context cannot be built; callers treat null as a failed
     * connect.
     */
    protected SocketFactory createSocketFactory() {
        SocketFactory socketFactory = null;

        if (AndroidUtils.isDebugBuild()) {
            // Debug builds use their own TLS context with the platform's default trust managers
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                // Null arguments also select the default key managers and the default source of
                // randomness.
                sc.init(null, null, null);

                socketFactory = sc.getSocketFactory();
            } catch (Throwable t) {
                exceptionHandler.handleException(t);
            }
        } else {
            socketFactory = SSLSocketFactory.getDefault();
        }

        return socketFactory;
    }

    public void connect(String publicIpAddress, int publicPort) {
        // disconnect() marks the teardown as user-initiated, and the flag is cleared again a few
        // lines below so that the new connection can react to socket drops.
        if (connected || connecting) {
            disconnect();
        }

        resetReconnectState();

        connected = false;
        reconnecting = false;

        userInitiatedDisconnect = false;

        // While this is true, sendMessage lets only join and leave messages through and queues the
        // rest until acknowledgedByServer.
        connecting = true;

        SocketFactory socketFactory = createSocketFactory();
        if (socketFactory == null) {
            connecting = false;

            logger.error("Error while creating socket factory");

            disconnect(false);

            return;
        }

        socket = new AndroidSocket(this, new Handler(Looper.getMainLooper()));
        socket.connect(socketFactory, publicIpAddress, publicPort);
    }

    /**
     * Stops the connection timeout started in socketDidConnect, then sends the queued messages in
     * their original order.
     */
    public void acknowledgedByServer() {
        checkConnectionStatusTimer.removeCallbacksAndMessages(null);
        checkConnectionStatusTimer = null;

        for (GameMessage m : queuedMessages) {
            sendMessage(m);
        }

        queuedMessages.clear();
    }

    /**
     * Only a real change reschedules; scheduleHeartbeatTimer arms a timer only when connected, so
     * switching to false just cancels it.
     */
    public void setConnected(boolean c) {
        if (connected != c) {
            connected = c;

            scheduleHeartbeatTimer();
        }
    }

    /**
     * Replaces any pending check; with the default it fires 15 s later unless acknowledgedByServer
     * cancels it first.
     */
    protected void scheduleConnectedCheck() {
        if (checkConnectionStatusTimer != null) {
            checkConnectionStatusTimer.removeCallbacksAndMessages(null);
        }

        checkConnectionStatusTimer = new Handler(Looper.getMainLooper());
        checkConnectionStatusTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkConnectionStatus();
            }
        }, appConfig.getInteger(ConnectionTimeoutSecondsKey) * 1000);
    }

    /**
     * The field is cleared because this callback is the timer firing. During a reconnect the
     * timeout costs one retry, and during a first connect it ends the attempt.
     */
    protected void checkConnectionStatus() {
        logger.debug("checkConnectionStatus");

        checkConnectionStatusTimer = null;

        if (reconnecting) {
            attemptReconnectAfterDelay();

            analytics.trackEvent("Multiplayer/Experience/ReconnectFailureDueToTimeout", new HashMap<>());

        } else if (connecting && !connected) {
            disconnect(false);

            analytics.trackEvent("Multiplayer/Experience/ConnectionFailureDueToTimeout", new HashMap<>());
        }
    }

    public void sendMessage(GameMessage m) {
        // Join and leave messages go out even during a handshake. Example: a heartbeat sent while
        // reconnecting is not written and, being unsequenced, is neither queued nor kept.
        if (!connecting && !reconnecting || m.getName().equals("join server") || m.getName().equals("leave server")) {
            logger.debug("SEND {}", m.getName());

            // Any send restarts the countdown, so heartbeats only go out after an idle interval.
            scheduleHeartbeatTimer();

            if (usesReconnect) {
                // A message already sent is a resend: it keeps its sequence number and only gets
                // the current ack.
                if (m.isMessageSent()) {
                    m.setAckNumber(receiveSequenceNumber);
                } else {
                    // The numbers are set on a clone, and that clone is what gets stored and
                    // written.
                    m = m.clone();

                    m.setAckNumber(receiveSequenceNumber);

                    if (m.isSequenced()) {
                        m.setSequenceNumber(++sendSequenceNumber);

                        unAckedSentMessages.add(m);
                    }
                }
            }

            m.setMessageSent(true);

            // If there is no connected socket, the message is still marked as sent but is not
            // written, and only an analytics error is recorded.
            if (socket != null && socket.isConnected()) {
                socket.send(protocolEncoder.encode(m));
            } else {
                logger.error("ERROR: ATTEMPT TO SEND MESSAGE VIA NON-CONNECTED SERVER CONNECTION.");

                Map<String, Object> userInfo = new HashMap<>();
                userInfo.put("Source", "ServerConnection");
                userInfo.put("Type", "AttemptToSendMessageWhenNotConnected");
                userInfo.put("ErrorId", "2hddhhidh3");

                analytics.trackEvent("Error", userInfo);
            }
        } else {
            // Outside a first connect, only sequenced messages are kept.
            if (connecting || m.isSequenced()) {
                queuedMessages.add(m);
            }
        }
    }

    public void disconnect() {
        disconnect(true);
    }

    /**
     * The delay is in milliseconds because it goes straight to postDelayed. The call does nothing
     * when idle and replaces any pending delayed disconnect.
     */
    public void disconnectAfterDelay(long delay) {
        if (connected || connecting) {
            if (disconnectTimer != null) {
                disconnectTimer.removeCallbacksAndMessages(null);
            }

            disconnectTimer = new Handler(Looper.getMainLooper());
            disconnectTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            }, delay);
        }
    }

    /**
     * A false argument leaves an earlier user-initiated mark in place. The leave message is sent
     * while the socket is still open and before the reconnect state is reset, and
     * disconnectAfterWriting gives it the chance to be written.
     */
    public void disconnect(boolean userInitiated) {
        if (userInitiated) {
            userInitiatedDisconnect = true;
        }

        if (socket != null && socket.isConnected()) {
            sendMessage(messageFactory.createLeaveServerMessage());
        }

        if (checkConnectionStatusTimer != null) {
            checkConnectionStatusTimer.removeCallbacksAndMessages(null);
            checkConnectionStatusTimer = null;
        }

        if (disconnectTimer != null) {
            disconnectTimer.removeCallbacksAndMessages(null);
            disconnectTimer = null;
        }

        resetReconnectState();

        boolean wasConnected = connected;
        boolean wasConnecting = connecting;

        connecting = false;
        connected = false;
        reconnecting = false;

        // Clearing these means a later reconnect has no target until the setters run again.
        serverInstanceUuid = null;
        serverInstancePublicHost = null;
        serverInstancePublicPort = -1;

        unscheduleHeartbeatTimer();

        if (socket != null) {
            // The delegate is detached so that this teardown does not come back through
            // socketDidDisconnect.
            socket.setDelegate(null);

            if (socket.isConnected()) {
                socket.disconnectAfterWriting();
            } else {
                socket.disconnect();
            }
        }

        // New codec instances keep no protocol state from this connection for the next one.
        protocolDecoder = new ProtocolDecoder();
        protocolEncoder = new ProtocolEncoder();

        // Both notifications are posted if both flags were set.
        if (wasConnecting) {
            notificationCenter.postNotification("ServerConnectionFailedNotification", this, null);
        }

        if (wasConnected) {
            Map<String, Object> userInfo = new HashMap<>();
            userInfo.put("UserInfoUserInitiatedDisconnectKey", userInitiated);

            notificationCenter.postNotification("ServerDidDisconnectNotification", this, userInfo);
        }
    }

    @Override
    public void socketDidConnect(AndroidSocket socket) {
        logger.debug("ServerConnection: socket[{}:{}] connected", socket.getConnectedHost(), socket.getConnectedPort());

        if (socket != this.socket) {
            return;
        }

        sendMessage(buildJoinServerMessage());

        scheduleConnectedCheck();
    }

    @Override
    public void socketDidReadData(AndroidSocket socket, ByteBuffer data) {
        logger.debug("ServerConnection: socket[{}:{}] read data", socket.getConnectedHost(), socket.getConnectedPort());

        if (socket != this.socket) {
            logger.debug("ServerConnection: unknown socket read data");

            return;
        }

        List<GameMessage> messages = protocolDecoder.decode(data);
        for (GameMessage message : messages) {
            logger.debug("message received: {}", message);

            handleMessage(message);
        }
    }

    protected void handleMessage(GameMessage m) {
        // Any incoming message cancels the silence timer; it is armed again below only when
        // reconnect is in use.
        if (disconnectedTimeoutTimer != null) {
            disconnectedTimeoutTimer.removeCallbacksAndMessages(null);
            disconnectedTimeoutTimer = null;
        }

        if (usesReconnect) {
            if (m.getAckNumber() != null) {
                long ackedSequenceNumber = m.getAckNumber();

                int dropTo = 0;
                // The list is in ascending order, so trimming stops at the first unacknowledged
                // entry. Example: entries 3, 4, 5 and ack 4 give dropTo 2, leaving only 5.
                while (dropTo < unAckedSentMessages.size() && unAckedSentMessages.get(dropTo).getSequenceNumber() <= ackedSequenceNumber) {
                    dropTo++;
                }

                for (int i = 0; i < dropTo; i++) {
                    unAckedSentMessages.remove(0);
                }
            }

            // Messages at or below the last accepted number are repeats and never reach the
            // handler; acks on them are still applied above.
            if (m.getSequenceNumber() != null && m.getSequenceNumber() <= receiveSequenceNumber) {
                logger.debug("Message has lower sequence number: ignoring: {}", m.getName());

                return;
            }

            if (m.getSequenceNumber() != null) {
                receiveSequenceNumber = m.getSequenceNumber();
            }

            // If the server stays silent for the timeout (25 s by default), a reconnect attempt
            // starts.
            disconnectedTimeoutTimer = new Handler(Looper.getMainLooper());
            disconnectedTimeoutTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    attemptReconnectAfterDelay();
                }
            }, appConfig.getInteger(ServerDisconnectedTimeoutKey) * 1000);
        }

        mainMessageHandler.handle(m);
    }

    @Override
    public void socketDidDisconnect(AndroidSocket socket, Throwable error) {
        logger.debug("ServerConnection: socket[{}:{}] disconnected, error={}", socket.getConnectedHost(), socket.getConnectedPort(), error);

        if (socket != this.socket) {
            return;
        }

        if (error != null) {
            analytics.trackError("ServerConnection/SocketDisconnectError/10ciddhe");

            Map<String, Object> userInfo = new HashMap<>();
            userInfo.put("Source", "ServerConnection");
            userInfo.put("Type", "SocketDisconnectError");
            userInfo.put("ErrorId", "10ciddhe");
            userInfo.put("ErrorDescription", error.getMessage() != null ? error.getMessage() : "");

            analytics.trackEvent("Error", userInfo);
        }

        if (!userInitiatedDisconnect) {
            if (!connected) {
                disconnect(false);
            } else {
                attemptReconnectAfterDelay();
            }
        }
    }

    @Override
    public void socketDidFailToConnect(AndroidSocket socket, Throwable error) {
        logger.debug("ServerConnection: socket[{}:{}] failed to connect, error={}", socket.getConnectedHost(), socket.getConnectedPort(), error);

        if (socket != this.socket) {
            return;
        }

        if (error != null) {
            analytics.trackError("ServerConnection/SocketFailToConnectError/29fdg8ce");

            Map<String, Object> userInfo = new HashMap<>();
            userInfo.put("Source", "ServerConnection");
            userInfo.put("Type", "SocketFailToConnectError");
            userInfo.put("ErrorId", "29fdg8ce");
            userInfo.put("ErrorDescription", error.getMessage() != null ? error.getMessage() : "");

            analytics.trackEvent("Error", userInfo);
        }

        if (!userInitiatedDisconnect) {
            if (!connected) {
                disconnect(false);
            } else {
                attemptReconnectAfterDelay();
            }
        }
    }

    /**
     * Any earlier timer is cancelled first, so at most one heartbeat is pending; the default
     * interval is 15 s.
     */
    protected void scheduleHeartbeatTimer() {
        unscheduleHeartbeatTimer();

        if (connected) {
            int heartbeatInterval = appConfig.getInteger(HeartbeatIntervalSecondsKey);
            heartbeatTimer = new Handler(Looper.getMainLooper());
            heartbeatTimer.postDelayed(new Runnable() {
                public void run() {
                    heartbeat();
                }
            }, heartbeatInterval * 1000);
        }
    }

    protected void unscheduleHeartbeatTimer() {
        if (heartbeatTimer != null) {
            heartbeatTimer.removeCallbacksAndMessages(null);
            heartbeatTimer = null;
        }
    }

    /**
     * The explicit reschedule covers the case where sendMessage queued or dropped the heartbeat
     * and so did not reschedule.
     */
    protected void heartbeat() {
        sendMessage(messageFactory.createHeartbeatMessage());

        scheduleHeartbeatTimer();
    }

    /**
     * Records the current user as connectedUser, which enables currentUserDidUpdate. Every payload
     * value is a string, and gameUuid is added only when the state has one.
     */
    public GameMessage buildJoinServerMessage() {
        connectedUser = accountService.getCurrentUser();

        HashMap<String, Object> joinPayload = new HashMap<>();

        joinPayload.put("userId", Long.toString(connectedUser.getUserId()));

        joinPayload.put("clientUuid", AndroidUtils.getAppUuid());

        joinPayload.put("appPlatform", "android");
        joinPayload.put("appGroupName", AndroidUtils.getAppGroupName());
        joinPayload.put("appUniqueId", AndroidUtils.getAppUniqueId());
        joinPayload.put("appVersion", AndroidUtils.getAppVersion().toString());

        joinPayload.put("deviceUniqueId", accountService.getAccountDeviceUuid());

        String clientSupportedOptions = StringUtils.join(multiplayerDelegate.getClientSupportedOptions(), ",");
        joinPayload.put("clientSupportedOptions", clientSupportedOptions);

        joinPayload.put("publicKey", kApiKpu);

        joinPayload.put("supportsReconnect", usesReconnect ? "true" : "false");
        joinPayload.put("reconnect", reconnecting ? "true" : "false");

        joinPayload.put("userAuthenticationToken", accountService.getCurrentUserAuthenticationToken());

        joinPayload.put("protocolVersion", Integer.toString(AccountService.protocolVersion()));

        // The same timestamp is sent in the payload and passed to sign.
        long requestTimeMillis = accountUtils.getRequestTimeMillis();
        joinPayload.put("timestamp", Long.toString(requestTimeMillis));

        String gameUuid = multiplayerState.getGameUuid();
        if (gameUuid != null) {
            joinPayload.put("gameUuid", gameUuid);
        }

        // The signature is computed before it is added, so it is not among the entries handed to
        // sign.
        String signature = SecurityUtil.sign(signer, privateKeyHasher, joinPayload, requestTimeMillis, kApiKpu, kApiKpr);

        joinPayload.put("signature", signature);

        return messageFactory.createJoinServerMessage(joinPayload);
    }

    public void currentUserDidUpdate(Notification notification) {
        // Acts only during an active or pending connection whose join has been built; the update
        // message is sent before connectedUser is replaced.
        if ((connected || connecting) && connectedUser != null) {
            User newUser = (User) notification.getUserInfoKey("CurrentUserKey");

            // Send server message with updated user info
            sendMessage(messageFactory.createUpdateUserMessage());

            connectedUser = newUser;
        }
    }

    /**
     * These setters let collaborators be set directly instead of through the injector.
     */
    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setMessageFactory(MessageFactory messageFactory) {
        this.messageFactory = messageFactory;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setAccountUtils(AccountUtils accountUtils) {
        this.accountUtils = accountUtils;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setMainMessageHandler(MessageHandler mainMessageHandler) {
        this.mainMessageHandler = mainMessageHandler;
    }

    public void setMultiplayerDelegate(MultiplayerDelegate<?, ?> multiplayerDelegate) {
        this.multiplayerDelegate = multiplayerDelegate;
    }

    public boolean isConnected() {
        return connected;
    }
    /**
     * Only stored; nothing here reads serverType.
     */
    public void setServerType(String s) { serverType = s; }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * connect sets this flag and disconnect clears it; the setter is the only other way to change
     * it.
     */
    public void setConnecting(boolean b) {
        connecting = b;
    }

    public void setServerInstanceUuid(String s) {
        serverInstanceUuid = s;
    }

    public void setServerInstancePublicHost(String s) {
        // Together with the port setter, this gives the target that reconnect dials.
        serverInstancePublicHost = s;
    }

    public void setServerInstancePublicPort(int p) {
        serverInstancePublicPort = p;
    }

    public boolean isSwitchingServers() { return switchingServers; }
    public void setSwitchingServers(boolean b) {
        switchingServers = b;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    /**
     * Takes effect when resetReconnectState next runs, in connect or disconnect.
     */
    public void setSupportsReconnect(boolean s) {
        supportsReconnect = s;
    }
}
