/*
 * Drives a multiplayer connection attempt through a fixed chain: an internet reachability check,
 * an optional GDPR consent step, a download of the multiplayer system status, automatic or
 * dialog-driven login, and finally a connection to a room server picked at random from config.
 * Each step hands off through callbacks. Every failure path calls finishedConnecting, which clears
 * the connecting flag, drops the per-attempt server notification observers and hides the progress
 * indicator before an alert or dialog appears. The room server's result arrives as notifications,
 * while serverDidDisconnect reacts to later drops of either server. The mode, pending completion
 * handler and room-server flag are shared by these callbacks, and an idle timer disconnects
 * multiplayer when no activity is current.
 */
package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.util.AccountUtils;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.location.GeoLocationService;
import com.ixdaria.android.util.CompletionHandler;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.android.util.ReachabilityChecker;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerDialogType;
import com.ixdaria.multiplayer.MultiplayerLoginController;
import com.ixdaria.multiplayer.MultiplayerLoginControllerError;
import com.ixdaria.multiplayer.MultiplayerLoginStatus;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.ServerConnection;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiplayerConnectionController {

    private static final Logger logger = LoggerFactory.getLogger("MultiplayerConnectionController");

    /**
     * Chooses how far an attempt goes. MultiplayerMenu connects to the room server and then shows
     * the multiplayer screens. GameInvite connects to the room server without showing them.
     * LoginOnly keeps existing connections, skips the progress indicator on entry and stops after
     * login.
     */
    public enum MultiplayerConnectionMode {
        MultiplayerMenu,
        GameInvite,
        LoginOnly
    }

    /**
     * Config key for how many seconds multiplayer may stay active with no current activity; given
     * a default of 600 in the constructor and read by setCurrentActivity.
     */
    private static final String MultiplayerIdleTimeoutSeconds = "MultiplayerIdleTimeoutSeconds";

    /**
     * True from the start of an attempt until finishedConnecting. The GDPR and login dialog paths
     * leave it set while the user responds.
     */
    private boolean connecting = false;
    /**
     * Set only once the room server reports a successful connection, and cleared on failure,
     * refusal, unexpected disconnect or teardown. It also keeps serverConnectionSucceeded from
     * acting twice and decides whether a room server drop counts as unexpected.
     */
    private boolean connectedToRoomServer = false;

    private MultiplayerUiDelegate<CardGame> multiplayerUIDelegate;
    private MultiplayerState multiplayerState;
    private MultiplayerController multiplayerController;
    private AppConfig appConfig;
    private Analytics analytics;
    private NotificationCenter notificationCenter;
    private ReachabilityChecker reachabilityChecker;
    private NetworkUtils networkUtils;
    private AccountService accountService;
    private AccountUtils accountUtils;
    private ServerConnection roomServerConnection;
    private ServerConnection gameServerConnection;
    private UserImageService userImageService;
    private AppKeyValueStore appKeyValueStore;
    private MultiplayerNavController multiplayerNavController;
    private Activity currentActivity;
    /**
     * Non-null only while an idle disconnect is pending, which also stops a second timer from
     * being scheduled.
     */
    private Handler idleTimeoutHandler;
    private MultiplayerLoginController multiplayerLoginController;
    /**
     * Mode and completion handler of the current attempt are kept in fields so the GDPR and login
     * dialog callbacks can resume the same attempt later.
     */
    private MultiplayerConnectionMode connectionMode;
    private CompletionHandler successHandler;
    private GeoLocationService geoLocationService;

    public MultiplayerConnectionController() {
        // Request injection dependencies
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "ReachabilityChecker", "reachabilityChecker");
        DependencyInjector.requestInjection(this, "NetworkUtils", "networkUtils");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "AccountUtils", "accountUtils");
        DependencyInjector.requestInjection(this, "RoomServerConnection", "roomServerConnection");
        DependencyInjector.requestInjection(this, "GameServerConnection", "gameServerConnection");
        DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "MultiplayerNavController", "multiplayerNavController");
        DependencyInjector.requestInjection(this, "CurrentActivity", "currentActivity");
        DependencyInjector.requestInjection(this, MultiplayerLoginController.class);
        DependencyInjector.requestInjection(this, GeoLocationService.class);

        // The injection requests come first because the next lines dereference notificationCenter
        // and appConfig, which must already be set when the constructor reaches them.
        DependencyInjector.registerObject(this, "MultiplayerConnectionController");

        // Observers are registered by method name string, so renaming serverDidDisconnect or the
        // handlers in registerForConnectionNotifications would silently stop them from being
        // called. This observer stays for the whole life of the object, unlike the per-attempt
        // ones.
        notificationCenter.addObserver(this, "serverDidDisconnect", "ServerDidDisconnectNotification");

        appConfig.registerDefaultValue(MultiplayerIdleTimeoutSeconds, 600); // 10 minutes
    }

    /**
     * Called just before each room server connect and undone by finishedConnecting, so these three
     * handlers fire only while an attempt is in progress, and results arriving after the attempt
     * ends are ignored.
     */
    protected void registerForConnectionNotifications() {
        notificationCenter.addObserver(this, "serverConnectionSucceeded", "ConnectedToServerNotification");
        notificationCenter.addObserver(this, "serverConnectionFailed", "ServerConnectionFailedNotification");
        notificationCenter.addObserver(this, "serverConnectionRefused", "ServerConnectionRefusedNotification");
    }

    /**
     * Convenience form with no completion handler.
     */
    public void connectToMultiplayer(MultiplayerConnectionMode connectionMode) {
        connectToMultiplayer(connectionMode, null);
    }

    /**
     * Runs the first steps of an attempt and hands the rest to callbacks. Only a Success status
     * calls the completion handler, and the handler is cleared after one call so a later success
     * does not run it again.
     */
    public void connectToMultiplayer(MultiplayerConnectionMode connectionMode, final CompletionHandler responseHandler) {
        // Every mode except LoginOnly starts from a clean slate. Cached user images are cleared
        // and existing room and game connections are closed, which also hides any progress
        // indicator through finishedConnecting.
        if (connectionMode != MultiplayerConnectionMode.LoginOnly) {
            userImageService.clearCache();
            terminateMultiplayerConnections();
        }
        // Set after the teardown because terminateMultiplayerConnections calls finishedConnecting,
        // which would otherwise reset connecting to false.
        connecting = true;
        this.connectionMode = connectionMode;
        this.successHandler = responseHandler;

        logger.debug("MCC: Checking internet connectivity");
        // When offline, the attempt is finished and progress hidden before the alert, so the
        // spinner and the alert never show together. The completion handler is stored but not
        // called on this path.
        if (!reachabilityChecker.isInternetReachable()) {
            finishedConnecting(true);

            Map<String, Object> params = new HashMap<>();
            params.put("Source", "MultiplayerConnectionController");
            params.put("Type", "NoInternetConnection");

            analytics.trackEvent("Error", params);

            multiplayerUIDelegate.displayAlert("Unable to Connect", "Your device can't connect to the internet right now. Try multiplayer again later, when you have an active network connection.");
            return;
        }
        logger.debug("MCC: Internet connectivity check successful");

        // EEA users without stored consent see the GDPR dialog, and the attempt pauses here until
        // onGDPRConsentDialogCompleted restarts it. A missing consent key counts as false.
        if (geoLocationService.isEuropeanEconomicAreaUser() && !appKeyValueStore.getBoolean("GDPRAccountConsentKey", false)) {
            multiplayerUIDelegate.displayDialog(MultiplayerDialogType.GDPRConsent);
        } else {

            if (connectionMode != MultiplayerConnectionMode.LoginOnly) {
                multiplayerUIDelegate.displayModalProgress("Connecting to Multiplayer");
            }
            // The status check runs before login. On failure it has already finished the attempt
            // and shown an alert, so a false result needs nothing more here.
            checkMultiplayerSystemAvailabilityWithResponseHandler(new SuccessCompletionHandler() {
                @Override
                public void onCompleted(boolean success) {
                    if (success) {
                        multiplayerLoginController.autoLoginIfNeeded(new MultiplayerLoginController.LoginCompletionHandler() {
                            @Override
                            public void onCompleted(MultiplayerLoginStatus status, boolean userCreated, Throwable error) {
                                // Account or login errors send the user to the login dialog, whose
                                // choice comes back through onLoginDialogCompleted. Connection
                                // errors show an alert titled from the error when it is a
                                // MultiplayerLoginControllerError, or Connection Error otherwise.
                                switch (status) {
                                    case ServiceAccountError:
                                    case LoginError:
                                        finishedConnecting(true);
                                        multiplayerUIDelegate.displayDialog(MultiplayerDialogType.Login);
                                        break;
                                    case ConnectionError:
                                        finishedConnecting(true);
                                        String title = "Connection Error";
                                        if (error instanceof MultiplayerLoginControllerError) {
                                            title = ((MultiplayerLoginControllerError) error).getTitle();
                                        }
                                        multiplayerUIDelegate.displayAlert(title, error.getMessage());
                                        break;
                                    case Success:
                                        // Auto-login is expected only to sign in an existing user,
                                        // so a created user is logged and tracked, but the flow
                                        // still continues.
                                        if (userCreated) {
                                            logger.error("User should not be created during autologin call");

                                            Map<String, Object> params = new HashMap<>();
                                            params.put("Source", "MultiplayerConnectionController");
                                            params.put("Type", "UserCreatedDuringAutoLogin");

                                            analytics.trackError("MultiplayerConnectionController/UserCreatedDuringAutoLogin");

                                            analytics.trackEvent("Error", params);
                                        }
                                        // LoginOnly stops after login, while the other modes go on
                                        // to the room server. The completion handler is then
                                        // called without waiting for the room server result.
                                        if (MultiplayerConnectionController.this.connectionMode != MultiplayerConnectionMode.LoginOnly) {
                                            connectToRoomServer();
                                        }
                                        if (successHandler != null) {
                                            successHandler.onCompleted();
                                            successHandler = null;
                                        }
                                        break;
                                    // Any other status ends the attempt with no message.
                                    default:
                                        finishedConnecting(true);
                                        break;
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Resumes with the same mode and handler. Consent must have been stored under
     * GDPRAccountConsentKey by then, or the consent check fails again and the dialog reappears.
     */
    public void onGDPRConsentDialogCompleted() {
        connectToMultiplayer(connectionMode, successHandler);
    }

    /**
     * Continues an attempt after the user picks a login service in the login dialog. Unlike
     * auto-login, every error status here ends in an alert instead of reopening the dialog.
     */
    public void onLoginDialogCompleted(String authenticationServiceName) {
        connecting = true;
        if (connectionMode != MultiplayerConnectionMode.LoginOnly) {
            multiplayerUIDelegate.displayModalProgress("Connecting to Multiplayer");
        }
        multiplayerLoginController.login(authenticationServiceName, new MultiplayerLoginController.LoginCompletionHandler() {
            @Override
            public void onCompleted(MultiplayerLoginStatus status, boolean userCreated, Throwable error) {
                switch (status) {
                    case ServiceAccountError:
                    case LoginError:
                    case ConnectionError:
                        finishedConnecting(true);
                        String title = "Connection Error";
                        if (error instanceof MultiplayerLoginControllerError) {
                            title = ((MultiplayerLoginControllerError) error).getTitle();
                        }
                        multiplayerUIDelegate.displayAlert(title, error.getMessage());
                        break;
                    case Success:
                        // In LoginOnly mode a newly created account opens the new-account flow at
                        // once, and an existing account needs no screen. Other modes set the
                        // new-account flow, when needed, before the room server connect, so the
                        // navigation that follows uses it.
                        if (connectionMode == MultiplayerConnectionMode.LoginOnly) {
                            if (userCreated) {
                                // New account: show the account flow
                                multiplayerNavController.setNavigationFlow(MultiplayerNavController.MultiplayerNavigationFlow.NewAccountLoginOnly);
                                multiplayerNavController.showWhenLoaded();
                            }
                        } else {
                            if (userCreated) {
                                multiplayerNavController.setNavigationFlow(MultiplayerNavController.MultiplayerNavigationFlow.NewAccount);
                            }
                            connectToRoomServer();
                        }
                        // Called once and cleared, as in the auto-login path.
                        if (successHandler != null) {
                            successHandler.onCompleted();
                            successHandler = null;
                        }
                        break;
                    default:
                        finishedConnecting(true);
                        break;
                }
            }
        });
    }

    /**
     * Picks a room server at random from RoomServerHostPortPairs, each entry written as host:port.
     * With three entries nextInt(3) gives 0, 1 or 2, and an entry such as alpha:7000 splits into
     * host alpha and port 7000.
     */
    private void connectToRoomServer() {
        // The rating request is sent with no callback, and its result is not used here.
        accountService.requestCurrentUserRating(null);

        multiplayerUIDelegate.displayModalProgress("Connecting to Multiplayer");

        List<String> hostPorts = (List<String>) appConfig.getObject("RoomServerHostPortPairs");
        int index = new Random().nextInt(hostPorts.size());
        String[] parts = hostPorts.get(index).split(":");
        String host = parts[0];
        int port = Integer.parseInt(parts[1]);
        // Observers are added before connect so a result posted during connect is not missed.
        registerForConnectionNotifications();
        // Clearing the switching flag makes a later drop of this connection count as unexpected in
        // serverDidDisconnect.
        roomServerConnection.setSwitchingServers(false);
        roomServerConnection.connect(host, port);
    }

    /**
     * Ends an attempt, whether it succeeded or failed. serverConnectionSucceeded passes false, so
     * the progress indicator stays visible after a successful room server connect.
     */
    protected void finishedConnecting(boolean hideProgressAlert) {
        connecting = false;
        notificationCenter.removeObserver(this, "ConnectedToServerNotification");
        notificationCenter.removeObserver(this, "ServerConnectionFailedNotification");
        notificationCenter.removeObserver(this, "ServerConnectionRefusedNotification");
        if (hideProgressAlert) {
            multiplayerUIDelegate.hideModalProgress();
        }
    }

    /**
     * Downloads the multiplayer status JSON. It calls responseHandler with true only when the
     * client protocol version is high enough and the service reports OK. Every false result has
     * already finished the attempt and shown a dialog or alert.
     */
    protected void checkMultiplayerSystemAvailabilityWithResponseHandler(final SuccessCompletionHandler responseHandler) {
        final String urlString = AndroidUtils.getClientConfigUrl("multiplayer", "systemStatus-v3.json");

        logger.debug("MCC: Checking multiplayer system status");
        networkUtils.downloadJsonDictionaryFromUrl(urlString, new NetworkUtils.JsonCompletionHandler() {
            @Override
            public void onSuccess(Map<String, Object> resultsDict) {
                logger.debug("MCC: multiplayer system status download successful");

                // A missing minProtocolVersion leaves 0, which passes for any non-negative client
                // protocol version. With a minimum of 5 and a client version of 4, the update
                // dialog appears.
                int minProtocolVersion = 0;
                if (resultsDict.containsKey("minProtocolVersion")) {
                    minProtocolVersion = ((Number) resultsDict.get("minProtocolVersion")).intValue();
                }
                String status = (String) resultsDict.get("status");
                String androidStatus = (String) resultsDict.get("androidStatus");
                if (minProtocolVersion > AccountService.protocolVersion()) {
                    logger.debug("Protocol version below min version: {}", minProtocolVersion);
                    finishedConnecting(true);
                    multiplayerUIDelegate.displayConfirmDialog("Update Required",
                            "You need to update to the latest version to connect to multiplayer.",
                            "Later",
                            new Runnable() {
                                @Override
                                public void run() {
                                    upgradeAppLater();
                                }
                            },
                            "Update",
                            new Runnable() {
                                @Override
                                public void run() {
                                    upgradeAppNow();
                                }
                            });
                    responseHandler.onCompleted(false);
                } else if ((status != null && status.equals("OK")) && (androidStatus == null || androidStatus.equals("OK"))) {

                    logger.debug("MCC: Multiplayer system status: OK");
                    responseHandler.onCompleted(true);
                } else {
                    logger.debug("MCC: Multiplayer system status: Not OK");
                    finishedConnecting(true);
                    // An Android-specific message takes precedence over the general userMessage,
                    // with fixed text used when neither is present.
                    String userMessage = (String) resultsDict.get("androidUserMessage");
                    if (userMessage == null) {
                        userMessage = (String) resultsDict.get("userMessage");
                    }
                    if (userMessage != null) {
                        multiplayerUIDelegate.displayAlert("Multiplayer", userMessage);
                    } else {
                        multiplayerUIDelegate.displayAlert("Multiplayer", "Sorry, the multiplayer system is unavailable right now. Please try again later.");
                    }
                    responseHandler.onCompleted(false);
                }
            }

            @Override
            public void onFailure(String message, Throwable throwable) {
                logger.debug("MCC: Multiplayer system status download failed");
                finishedConnecting(true);

                Map<String, Object> params = new HashMap<>();
                params.put("Source", "MultiplayerConnectionController");
                params.put("Type", "ErrorCheckingSystemStatus");
                // A null exception message is recorded as an empty string.
                params.put("ErrorDescription", throwable.getMessage() != null ? throwable.getMessage() : "");

                analytics.trackError("MultiplayerConnectionController/ErrorCheckingSystemStatus");

                analytics.trackEvent("Error", params);

                multiplayerUIDelegate.displayAlert("Multiplayer", "Sorry, the multiplayer connection failed. Please try again later.");
                responseHandler.onCompleted(false);
            }
        });
    }



    /**
     * Acts only on the first success from the room server connection; a repeat, or a success from
     * another connection, is ignored. Only MultiplayerMenu mode shows the multiplayer screens, but
     * every mode that reaches here posts EnterMultiplayerNotification.
     */
    public void serverConnectionSucceeded(Notification notification) {
        if (!connectedToRoomServer && notification.getObject().equals(roomServerConnection)) {
            connectedToRoomServer = true;
            finishedConnecting(false);
            if (connectionMode == MultiplayerConnectionMode.MultiplayerMenu) {
                multiplayerNavController.showWhenLoaded();
            }
            notificationCenter.postNotification("EnterMultiplayerNotification", null);
        }
    }

    /**
     * Handles any failure posted while an attempt's observers are registered, without checking
     * which connection failed.
     */
    public void serverConnectionFailed(Notification notification) {
        connectedToRoomServer = false;
        finishedConnecting(true);

        Map<String, Object> params = new HashMap<>();
        params.put("Source", "MultiplayerConnectionController");
        params.put("Type", "ServerConnectionFailed");

        analytics.trackEvent("Error", params);

        multiplayerUIDelegate.displayAlert("Multiplayer", "Sorry, the multiplayer system is having problems and we're working hard to fix them. Please check back soon.");
    }

    /**
     * Refusals from other connections are ignored. Title and message come from the notification's
     * user info when present, and a suggestedAction of upgrade turns the alert into a Later/Update
     * dialog.
     */
    public void serverConnectionRefused(Notification notification) {
        if (notification.getObject().equals(roomServerConnection)) {
            connectedToRoomServer = false;
            finishedConnecting(true);
            String userMessage = "Sorry, the multiplayer connection failed. Please try again later.";
            if (notification.getUserInfoKey("userMessage") != null) {
                userMessage = (String) notification.getUserInfoKey("userMessage");
            }
            String title = "Connection Failed";
            if (notification.getUserInfoKey("title") != null) {
                title = (String) notification.getUserInfoKey("title");
            }

            String suggestedAction = (String) notification.getUserInfoKey("suggestedAction");
            if (suggestedAction != null && suggestedAction.equals("upgrade")) {
                multiplayerUIDelegate.displayConfirmDialog(title,
                        userMessage,
                        "Later",
                        new Runnable() {
                            @Override
                            public void run() {
                                upgradeAppLater();
                            }
                        },
                        "Update",
                        new Runnable() {
                            @Override
                            public void run() {
                                upgradeAppNow();
                            }
                        });
            } else {
                multiplayerUIDelegate.displayAlert(title, userMessage);
            }
        }
    }

    /**
     * Observed for the object's whole life. The connection is compared by identity with the
     * injected instances.
     */
    public void serverDidDisconnect(Notification notification) {
        ServerConnection serverConnection = (ServerConnection) notification.getObject();
        // A game server drop matters only while a game exists. The player is told, then leaves the
        // table if the room server is still up, or all of multiplayer is disconnected otherwise.
        if (serverConnection == gameServerConnection) {
            if (multiplayerState.getGame() != null) {
                // Abruptly ended game
                multiplayerUIDelegate.displayAlert("Connection Lost", "Sorry, the multiplayer connection was lost. Please try again later.", true);
                if (roomServerConnection.isConnected()) {
                    multiplayerController.leaveTable(true);
                } else {
                    multiplayerController.disconnectMultiplayer();
                }
            }
        } else if (serverConnection == roomServerConnection && connectedToRoomServer && !roomServerConnection.isSwitchingServers()) {
            // Unexpected disconnect from room server
            connectedToRoomServer = false;
            multiplayerController.updateCurrentTable(null);
            if (multiplayerState.getGame() == null) {
                // alert
                multiplayerUIDelegate.displayAlert("Connection Lost", "Sorry, the multiplayer connection was lost. Please try again later.", true);
                multiplayerController.disconnectMultiplayer();
            }
        }
    }

    /**
     * Hides progress, drops the per-attempt observers and closes both servers.
     * connectToMultiplayer calls this first in every mode except LoginOnly.
     */
    public void terminateMultiplayerConnections() {
        finishedConnecting(true);
        disconnectRoomAndGameServer();
    }

    private void disconnectRoomAndGameServer() {
        // Cleared before disconnecting, so the room server disconnect notification that follows is
        // not treated as unexpected.
        connectedToRoomServer = false;

        if (roomServerConnection.isConnected()) {
            roomServerConnection.disconnect();
        }
        if (gameServerConnection.isConnected()) {
            gameServerConnection.disconnect();
        }
    }

    /**
     * Chosen from an update dialog; it only records the choice.
     */
    protected void upgradeAppLater() {
        analytics.trackEvent("Multiplayer/RejectedClient/UpgradeLater", new HashMap<String, Object>());
    }

    /**
     * Records the choice, then opens the app's store listing through the UI delegate.
     */
    protected void upgradeAppNow() {
        analytics.trackEvent("Multiplayer/RejectedClient/UpgradeNow", new HashMap<String, Object>());
        multiplayerUIDelegate.showAppInAppStore();
    }

    /**
     * Tracks the current activity and drives the idle timer. A null activity while multiplayer is
     * active schedules one disconnect after MultiplayerIdleTimeoutSeconds. A non-null activity, or
     * inactive multiplayer, cancels any pending one.
     */
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;

        if (currentActivity == null && multiplayerController.isMultiplayerActive()) {
            if (multiplayerController.isMultiplayerActive() && idleTimeoutHandler == null) {
                // Uses the main looper, so the disconnect runs on the UI thread whatever thread
                // clears the activity.
                idleTimeoutHandler = new Handler(Looper.getMainLooper());
                // The delay is seconds times 1000L computed as a long, so the default 600 gives
                // 600000 ms. When the timer fires, the handler field is cleared so a later null
                // activity can schedule a new timer.
                idleTimeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (multiplayerController.isMultiplayerActive()) {
                            multiplayerController.disconnectMultiplayer();
                        }
                        idleTimeoutHandler = null;
                    }
                }, appConfig.getInteger(MultiplayerIdleTimeoutSeconds) * 1000l);
            }
        } else {
            if (idleTimeoutHandler != null) {
                // Passing null removes every pending callback on this handler, and the idle
                // disconnect is the only one it ever posts.
                idleTimeoutHandler.removeCallbacksAndMessages(null);
                idleTimeoutHandler = null;
            }
        }
    }

    /**
     * Reflects only the room server, not the game server.
     */
    public boolean isConnectedToRoomServer() {
        return connectedToRoomServer;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<CardGame> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setMultiplayerController(MultiplayerController multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setReachabilityChecker(ReachabilityChecker reachabilityChecker) {
        this.reachabilityChecker = reachabilityChecker;
    }

    public void setNetworkUtils(NetworkUtils networkUtils) {
        this.networkUtils = networkUtils;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setAccountUtils(AccountUtils accountUtils) {
        this.accountUtils = accountUtils;
    }

    public void setGameServerConnection(ServerConnection gameServerConnection) {
        this.gameServerConnection = gameServerConnection;
    }

    public void setRoomServerConnection(ServerConnection roomServerConnection) {
        this.roomServerConnection = roomServerConnection;
    }

    public void setUserImageService(UserImageService userImageService) {
        this.userImageService = userImageService;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setMultiplayerNavController(MultiplayerNavController multiplayerNavController) {
        this.multiplayerNavController = multiplayerNavController;
    }

    public void setMultiplayerLoginController(MultiplayerLoginController multiplayerLoginController) {
        this.multiplayerLoginController = multiplayerLoginController;
    }

    public void setGeoLocationService(GeoLocationService geoLocationService) {
        this.geoLocationService = geoLocationService;
    }

    private void showAccountSetupForLoginOnly() {
    }

}
