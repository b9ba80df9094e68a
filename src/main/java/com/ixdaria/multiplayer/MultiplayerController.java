/*
 * Coordinates a client's multiplayer session over two connections: a room server for pools, rooms
 * and tables, and a game server for in-game actions, chat and status. Request methods record what
 * they asked for in the shared MultiplayerState, and the did* callbacks compare the server's reply
 * against those awaiting values, so a request must come before its reply for state to be cleared
 * and errors to be shown. setGame subscribes the controller to the current game's notifications,
 * which forward local players' actions to the game server and report status when a game starts and
 * when each hand ends. Leaving a table goes through didLeaveTable and leaveTableInUI, which clear
 * game and table state and then either return the UI to the room or end the whole session.
 */
package com.ixdaria.multiplayer;

import com.ixdaria.accountclient.TokenService;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiplayerController<CardGameType extends CardGame> {

    private static final Logger logger = LoggerFactory.getLogger("MultiplayerController");

    /**
     * Carries in-game traffic: actions, leave-game, boot, status and chat; it is dropped when a
     * table goes inactive, and after a delay once a table is left.
     */
    private ServerConnection gameServerConnection;
    /**
     * Carries pool, room and table traffic; whether it is connected decides if leaving a table
     * returns to the room or ends the whole session.
     */
    private ServerConnection roomServerConnection;

    private TokenService tokenService;
    private NotificationCenter notificationCenter;
    private MessageFactory messageFactory;
    private MultiplayerState multiplayerState;
    private Analytics analytics;

    private MultiplayerUiDelegate<CardGameType> multiplayerUiDelegate;
    private MultiplayerDelegate multiplayerDelegate;
    private MultiplayerActivityMonitorDelegate multiplayerActivityController;

    /**
     * Set only while prepareForAnotherGame runs leaveTable in matchmaking mode, so leaveTableInUI,
     * reached synchronously through didLeaveTable, can rejoin the same pool; whichever runs last
     * clears it.
     */
    private Map<String, Object> rejoinPoolOptions;

    /**
     * Asks the injector to fill each dependency through the setters below, naming the target
     * property; every method dereferences these fields, so injection must be complete before any
     * of them is called. Registering under MultiplayerController makes this instance reachable by
     * other injected objects.
     */
    public MultiplayerController() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "NotificationCenter");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "TokenService", "tokenService");
        DependencyInjector.requestInjection(this, "GameServerConnection", "gameServerConnection");
        DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUiDelegate");
        DependencyInjector.requestInjection(this, "RoomServerConnection", "roomServerConnection");
        DependencyInjector.requestInjection(this, "MessageFactory", "messageFactory");
        DependencyInjector.requestInjection(this, "MultiplayerState", "MultiplayerState");
        DependencyInjector.requestInjection(this, "MessageFactory", "messageFactory");
        DependencyInjector.requestInjection(this, "MultiplayerActivityMonitorDelegate", "multiplayerActivityController");

        DependencyInjector.registerObject(this, "MultiplayerController");
    }

    public boolean isMultiplayerActive() {
        // Counts as active while the room connection is up or mid-switch, or while a game
        // connection exists even without a room.
        return roomServerConnection.isConnected() || roomServerConnection.isSwitchingServers() || gameServerConnection.isConnected();
    }

    /**
     * Connections are terminated first, then setGame(null) unsubscribes from the old game before
     * room, table, pending-join and result state is cleared; the exit notification goes out last,
     * so observers see the emptied state.
     */
    public void disconnectMultiplayer() {
        multiplayerUiDelegate.terminateMultiplayerConnections();

        setGame(null);
        multiplayerState.setCurrentRoom(null);
        multiplayerState.setCurrentTable(null);
        multiplayerState.setGameUuid(null);
        multiplayerState.setAwaitingJoinRoomUniqueId(null);
        multiplayerState.setAwaitingJoinTableUuid(null);
        multiplayerState.setAwaitingJoinPoolOptions(null);

        multiplayerState.setPlayerResults(null);

        multiplayerUiDelegate.exitMultiplayer();
        multiplayerUiDelegate.hideModalProgress();
        tokenService.resetTokenUpdateState();

        notificationCenter.postNotification("ExitMultiplayerNotification", null,null);
    }

    /**
     * Observers are removed from the old game before it is replaced, so the previous game can no
     * longer drive this controller; the remote buffers and per-game flags are reset on every call,
     * including setGame(null).
     */
    public void setGame(CardGameType game) {

        if (multiplayerState.getGame() != null) {
            notificationCenter.removeObserver(this, null, multiplayerState.getGame());
        }

        multiplayerState.getRemoteGameActions().clear();
        multiplayerState.getRemoteGameDecks().clear();
        multiplayerState.setAwaitingDeck(false);
        multiplayerState.setGame(game);
        multiplayerState.setPlayerDisconnected(false);
        multiplayerState.setFirstHand(false);
        multiplayerState.setPlayerResults(null);

        if (multiplayerState.getGame() != null) {
            // Each observer is scoped to the new game as sender, and the strings match the handler
            // method names below, so renaming either side breaks delivery.
            notificationCenter.addObserver(this, "playerDidTakeAction", "PlayerDidTakeActionNotification", multiplayerState.getGame());
            notificationCenter.addObserver(this, "playerDidReceiveActionRequest", "PlayerDidReceiveActionRequestNotification", multiplayerState.getGame());
            notificationCenter.addObserver(this, "handDidEnd", "HandDidEndNotification", multiplayerState.getGame());
            notificationCenter.addObserver(this, "gameDidStart", "GameDidStartNotification", multiplayerState.getGame());
        }
    }

    /**
     * Forwards an action to the game server tagged with the acting player's position, except when
     * the player is a CardGameAsynchronousAIPlayer, whose actions are not sent.
     */
    public void playerDidTakeAction(Notification notification) {
        Player player = (Player)notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerKey);
        Action action = (Action)notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerActionKey);

        if (!(player instanceof CardGameAsynchronousAIPlayer)) {
            GameMessage message = messageFactory.createGameActionMessage(action, player.getPosition());
            gameServerConnection.sendMessage(message);
        }
    }

    /**
     * Any action request from the game makes the delegate replay the remote actions it has queued.
     */
    public void playerDidReceiveActionRequest(Notification notification) {
        multiplayerDelegate.playRemoteActions();
    }

    /**
     * Outside matchmaking the table is kept and only made inactive. In matchmaking the table is
     * left, with the current pool options held in rejoinPoolOptions so leaveTableInUI rejoins that
     * pool; they are cleared afterwards in case they were not used, for example when the room
     * connection was down.
     */
    public void prepareForAnotherGame() {
        if (!multiplayerState.isMatchmaking()) {
            makeTableInactive();
        }
        else {
            rejoinPoolOptions = multiplayerState.getCurrentPoolOptions();
            leaveTable();
            rejoinPoolOptions = null;
        }
    }

    /**
     * The table is reset before the failure is reported, so observers of the failure notification
     * already see the game cleared.
     */
    public void didFailToStartGame() {

        makeTableInactive();

        Map<String, Object> properties = new HashMap<String,Object>();
        properties.put("Source", "MultiplayerController");
        properties.put("Type", "FailedToStartGame");
        analytics.trackEvent("Error", properties);

        notificationCenter.postNotification("MultiplayerGameFailedToStartNotification", null);
    }

    /**
     * Tells the room server only when the table is marked as an active game, but always clears the
     * game and drops the game connection. For a non-matchmaking table the client then signals
     * autoplay readiness and the UI returns to the table view.
     */
    public void makeTableInactive() {

        if (multiplayerState.getCurrentTable() != null) {
            if (multiplayerState.getCurrentTable().isActiveGame()) {
                roomServerConnection.sendMessage(messageFactory.createTableInactiveMessage());
            }
        }

        setGame(null);
        multiplayerState.setGameUuid(null);
        gameServerConnection.disconnect();

        if (multiplayerState.getCurrentTable() != null) {

            if (! multiplayerState.getCurrentTable().isMatchmaking()) {
                readyToAutoplay();
                multiplayerUiDelegate.joinMultiplayerTable();
            }
        }
    }

    /**
     * Marks the first hand before reporting the current game's status to the game server.
     */
    public void gameDidStart(Notification notification) {
        multiplayerState.setFirstHand(true);
        updateGameStatusFromCurrentGame();
    }

    /**
     * Clears the first-hand flag after any hand ends, then reports status again.
     */
    public void handDidEnd(Notification notification) {
        multiplayerState.setFirstHand(false);
        updateGameStatusFromCurrentGame();
    }

    // MULTIPLAYER ROOM METHODS

    /**
     * Requests the list of pools from the room server.
     */
    public void browsePools() {
        roomServerConnection.sendMessage(messageFactory.createRequestPoolsMessage());
    }

    /**
     * Records the requested options so didJoinPool and didFailToJoinPool can match the server's
     * reply to this request; rejoinPoolOrRoom resends the same options with false instead of true.
     */
    public void joinPool(Map<String,Object> joinPoolOptions) {
        multiplayerState.setAwaitingJoinPoolOptions(joinPoolOptions);
        roomServerConnection.sendMessage(messageFactory.createJoinPoolMessage(joinPoolOptions, true));
    }

    /**
     * Clearing the awaiting options first means a late failure for the old pool no longer posts
     * the failure notification or shows the alert.
     */
    public void leavePool() {
        multiplayerState.setAwaitingJoinPoolOptions(null);
        roomServerConnection.sendMessage(messageFactory.createLeavePoolMessage());
    }

    /**
     * The pending request is cleared only when the reply equals it by Map.equals; any joined pool
     * still becomes current, but an unrelated one leaves the pending request in place.
     */
    public void didJoinPool(Map<String,Object> poolOptions) {

        if (multiplayerState.getAwaitingJoinPoolOptions() != null) {
            if (poolOptions.equals(multiplayerState.getAwaitingJoinPoolOptions())) {
                multiplayerState.setAwaitingJoinPoolOptions(null);
            }
        }

        multiplayerState.setCurrentPoolOptions(poolOptions);
    }

    /**
     * Only a failure matching the pending request clears pool state, posts the failure
     * notification and, when the server sent a message, shows the alert. Logging and analytics
     * happen for every failure, and OutOfTokens shows its dialog even for an unmatched request,
     * taking priority over the alert.
     */
    public void didFailToJoinPool(Map<String,Object> poolOptions, String errorType, String errorMessage) {

        boolean isAwaitingPool = false;

        if (poolOptions != null && multiplayerState.getAwaitingJoinPoolOptions() != null) {
            if (poolOptions.equals(multiplayerState.getAwaitingJoinPoolOptions())) {
                isAwaitingPool = true;
            }
        }

        boolean shouldShowError = isAwaitingPool && errorMessage != null;

        if (isAwaitingPool) {
            multiplayerState.setAwaitingJoinPoolOptions(null);
            multiplayerState.setCurrentPoolOptions(null);
            notificationCenter.postNotification("MultiplayerPoolJoinFailedNotification", this, null);
        }

        logger.error("Failed to join pool with options '{}': {}", poolOptions, errorMessage);

        Map<String, Object> properties = new HashMap<String,Object>();
        properties.put("ErrorId", "nwoien498");
        properties.put("Type", "FailedToJoinPool");
        analytics.trackEvent("Error", properties);

        if (errorType != null && errorType.equals("OutOfTokens")) {
            multiplayerUiDelegate.displayDialog(MultiplayerDialogType.OutOfTokens);

        }
        else if (shouldShowError) {
            multiplayerUiDelegate.displayAlert("Could Not Join Game", errorMessage, true);
        }

    }

    // PRIVATE ROOM METHODS

    /**
     * Requests the list of rooms from the room server.
     */
    public void browseRooms() {
        roomServerConnection.sendMessage(messageFactory.createRequestRoomsMessage());
    }

    /**
     * Records the room id so rejoinPoolOrRoom can retry it; within this class it is cleared only
     * by leaveRoom and disconnectMultiplayer.
     */
    public void joinRoom(final String uniqueId) {
        multiplayerState.setAwaitingJoinRoomUniqueId(uniqueId);
        roomServerConnection.sendMessage(messageFactory.createJoinRoomMessage(uniqueId));
    }

    /**
     * Retries at most one pending request, in the order pool, then table, then room, and sends
     * nothing when none is pending. Example: with both a table uuid and a room id pending, only
     * joinTable runs.
     */
    public void rejoinPoolOrRoom() {

        if (multiplayerState.getAwaitingJoinPoolOptions() != null) {
            roomServerConnection.sendMessage(messageFactory.createJoinPoolMessage(multiplayerState.getAwaitingJoinPoolOptions(), false));
        }
        else if (multiplayerState.getAwaitingJoinTableUuid() != null) {
            // The one-argument overload turns join error alerts back on, even if the original
            // request had turned them off.
            joinTable(multiplayerState.getAwaitingJoinTableUuid());
        }
        else {
            if (multiplayerState.getAwaitingJoinRoomUniqueId() != null) {
                joinRoom(multiplayerState.getAwaitingJoinRoomUniqueId());
            }
        }
    }

    /**
     * The local table list is emptied before browsing starts, so updateCurrentRoomTables merges
     * into a fresh list.
     */
    public void startBrowsingTables() {
        multiplayerState.getCurrentRoomTables().clear();
        roomServerConnection.sendMessage(messageFactory.createStartBrowsingMessage());
    }

    public void stopBrowsingTables() {
        roomServerConnection.sendMessage(messageFactory.createStopBrowsingMessage());
    }

    /**
     * Sends the same ready-to-start message that waitForPlayers sends, with true instead of false.
     */
    public void readyToStart() {
        roomServerConnection.sendMessage(messageFactory.createReadyToStartMessage(true));
    }

    public void readyToAutoplay() {
        roomServerConnection.sendMessage(messageFactory.createReadyToAutoplayMessage(true));
    }

    public void waitForPlayers() {
        roomServerConnection.sendMessage(messageFactory.createReadyToStartMessage(false));
    }

    /**
     * Stores the new player list and takes this client's position from the entry flagged as self.
     * While a game is in progress, each previous position missing from the new list marks a
     * disconnect and is reported to the UI as the game's player at that position, and observers
     * are notified once after the scan. Example: previous seats A, B, C and new seats A, C report
     * only B.
     */
    public void updatePlayerInfos(List<PlayerInfo> players) {

        boolean gameInProgress = multiplayerState.getGame() != null && !multiplayerState.getGame().isGameOver();

        // Read before the setter below, so the comparison uses the old list.
        List<PlayerInfo> previousPlayers = multiplayerState.getPlayerInfos();

        multiplayerState.setPlayerInfos(players);

        PlayerInfo selfPlayer = null;

        for (PlayerInfo player : players) {
            if (player.isSelf()) {
                selfPlayer = player;
                break;
            }
        }

        // The self player shouldn't ever be null.  If it is, something went wrong with the server.
        if (selfPlayer == null) {
            // By this point the new list is already stored, but the player position has not been
            // updated.
            throw new RuntimeException("There was no player info for self in message");
        }

        multiplayerState.setPlayerPosition(selfPlayer.getPosition());

        if (gameInProgress) {
            for (PlayerInfo player : previousPlayers) {

                boolean disconnected = true;

                for (PlayerInfo currentPlayer : players) {
                    if (currentPlayer.getPosition() == player.getPosition()) {
                        disconnected = false;
                        break;
                    }
                }

                if (disconnected) {
                    multiplayerState.setPlayerDisconnected(true);
                }

                if (disconnected && multiplayerState.getGame() != null && !multiplayerState.getGame().isGameOver()) {
                    Player disconnectedPlayer = multiplayerState.getGame().playerWithPosition(player.getPosition());
                    multiplayerUiDelegate.playerDisconnected(disconnectedPlayer);
                }
            }

            notificationCenter.postNotification("MultiplayerGamePlayersUpdatedNotification", null);
        }
    }

    /**
     * Records the pending uuid so didJoinTable and didFailToJoinTable can tell whether a reply
     * answers this request; this overload always allows error alerts.
     */
    public void joinTable(String tableUuid) {
        multiplayerState.setAwaitingJoinTableUuid(tableUuid);
        multiplayerState.setShowTableJoinErrors(true);
        roomServerConnection.sendMessage(messageFactory.createJoinTableMessage(tableUuid));
    }

    /**
     * Asks for a specific seat; with showErrors false a failure shows no generic alert, though it
     * still logs, posts the failure notification and can show the OutOfTokens dialog.
     */
    public void joinTable(String tableUuid, PlayerPosition position, boolean showErrors) {
        multiplayerState.setAwaitingJoinTableUuid(tableUuid);
        multiplayerState.setShowTableJoinErrors(showErrors);
        roomServerConnection.sendMessage(messageFactory.createJoinTableMessage(tableUuid, position));
    }

    /**
     * Clears the pending uuid whichever table was joined, stores the table (reporting newly seen
     * players if a table was already current) and signals autoplay readiness before notifying
     * observers. The UI moves to the table view only for non-matchmaking tables.
     */
    public void didJoinTable(TableInfo tableInfo) {

        multiplayerState.setAwaitingJoinTableUuid(null);
        updateCurrentTable(tableInfo);
        readyToAutoplay();

        Map<String, Object> userInfo = new HashMap<String,Object>();
        userInfo.put("MultiplayerTableUuidUserInfoKey", tableInfo.getUuid());
        notificationCenter.postNotification("MultiplayerTableJoinedNotification",null, userInfo);

        if (! tableInfo.isMatchmaking()) {
            multiplayerUiDelegate.joinMultiplayerTable();
        }
    }

    /**
     * The failure notification goes out for any named table, matched or not, while the generic
     * alert needs a match with the pending uuid, a message and the show-errors flag; OutOfTokens
     * always shows its dialog.
     */
    public void didFailToJoinTable(String tableUuid, String errorType, String errorMessage) {

        boolean isAwaitingTable = false;

        if (tableUuid != null && multiplayerState.getAwaitingJoinTableUuid() != null) {
            if (tableUuid.equals(multiplayerState.getAwaitingJoinTableUuid())) {
                isAwaitingTable = true;
            }
        }

        boolean shouldShowError = isAwaitingTable && errorMessage != null && multiplayerState.getShowTableJoinErrors();

        if (isAwaitingTable) {
            multiplayerState.setAwaitingJoinTableUuid(null);
        }

        if (tableUuid != null) {
            Map<String, Object> userInfo = new HashMap<String,Object>();
            userInfo.put("MultiplayerTableUuidUserInfoKey", tableUuid);
            notificationCenter.postNotification("MultiplayerTableJoinFailedNotification", userInfo);
        }

        logger.error("Failed to join table with uuid '{}': {}", tableUuid, errorMessage);

        Map<String, Object> properties = new HashMap<String,Object>();
        properties.put("ErrorId", "rh483gdsfdd");
        properties.put("Type", "FailedToJoinTable");
        analytics.trackEvent("Error", properties);

        if (errorType != null && errorType.equals("OutOfTokens")) {
            multiplayerUiDelegate.displayDialog(MultiplayerDialogType.OutOfTokens);
        }
        else if (shouldShowError) {
            multiplayerUiDelegate.displayAlert("Could Not Join Game", errorMessage);
        }
    }

    public void leaveTable() {
        // Leaves without suppressing the leave-table UI.
        leaveTable(false);
    }

    public void leaveTable(boolean suppressLeaveTableUI) {
        // The leave-game message is sent before the leave-table message, and the current game is
        // cleared afterwards in didLeaveTable.

        if (multiplayerState.getGame() != null && gameServerConnection.isConnected()) {
            gameServerConnection.sendMessage(messageFactory.createLeaveGameMessage());
        }

        roomServerConnection.sendMessage(messageFactory.createLeaveTableMessage());
        // didLeaveTable runs at once with the current table's uuid, or null when there is none,
        // without waiting for a reply from the server.
        didLeaveTable(multiplayerState.getCurrentTable() != null ? multiplayerState.getCurrentTable().getUuid() : null, suppressLeaveTableUI);
    }

    /**
     * Pool options are dropped first. With the room still connected, the UI either rejoins the
     * held pool, using up rejoinPoolOptions, or just leaves the table; with the room disconnected,
     * the whole session is torn down.
     */
    public void leaveTableInUI() {
        multiplayerState.setCurrentPoolOptions(null);

        if (roomServerConnection.isConnected()) {
            if (rejoinPoolOptions != null) {
                multiplayerUiDelegate.leaveMultiplayerTableAndRejoinPool(rejoinPoolOptions);
                rejoinPoolOptions = null;
            }
            else {
                multiplayerUiDelegate.leaveMultiplayerTable();
            }
        }
        else {
            disconnectMultiplayer();
        }
    }

    public void didLeaveTable(String tableUuid, boolean suppressLeaveTableUI) {

        // Suppression applies only when a game exists and is already over, and it must be checked
        // before setGame(null) clears the game. Example: leaveTable(true) in the middle of a game
        // still runs leaveTableInUI, while the same call after the game is over skips it.
        boolean checkSuppress = suppressLeaveTableUI && multiplayerState.getGame() != null && multiplayerState.getGame().isGameOver();

        setGame(null);

        if (multiplayerState.getCurrentTable() != null) {
            updateCurrentTable(null);
        }

        if (!checkSuppress) {

            leaveTableInUI();
        }

        // drop the game server connection after a delay
        gameServerConnection.disconnectAfterDelay(5000);
    }

    public void createTable(Map<String,Object> options, boolean publicGame) {
        logger.debug("create table: {} {}", options, publicGame);
        roomServerConnection.sendMessage(messageFactory.createCreateTableMessage(options, publicGame));
    }

    /**
     * Merges the server's table list into the stored list, which stays sorted by display id in
     * ascending order; the merge relies on that order, and within this class the stored list is
     * otherwise only cleared. Visibility is reset on each kept table, then turned off if any of
     * its option keys is not among the delegate's supported options.
     */
    public void updateCurrentRoomTables(List<TableInfo> tables) {

        // filter out duplicates
        List<TableInfo> newCurrentRoomTables = new ArrayList<TableInfo>(tables);

        Set<Integer> displayIds = new HashSet<Integer>();

        // Iterating backwards keeps indexes valid while removing and keeps the last copy of each
        // display id; for example ids [4, 7, 4] become [7, 4], with the 4 taken from the end of
        // the input.
        for (int i = newCurrentRoomTables.size() - 1; i >= 0; i--) {

            Integer displayId = newCurrentRoomTables.get(i).getDisplayId();

            if (displayIds.contains(displayId)) {
                newCurrentRoomTables.remove(i);
            }
            else {
                displayIds.add(displayId);
            }
        }

        // hide tables that use options this client does not support
        Set<String> supportedOptions = multiplayerDelegate.getClientSupportedOptions();

        for (TableInfo info : newCurrentRoomTables) {
            info.setVisible(true);

            for (String option : info.getOptions().keySet()) {
                if (! supportedOptions.contains(option)) {
                    info.setVisible(false);
                    break;
                }
            }
        }

        // sort by display id
        Collections.sort(newCurrentRoomTables, new Comparator<TableInfo>() {
            @Override
            public int compare(TableInfo t1, TableInfo t2) {
                return t1.getDisplayId() - t2.getDisplayId();
            }
        });

        // Both lists are walked from their highest display id downwards: an equal id replaces the
        // stored table in place, a higher stored id moves only the stored cursor, and a higher new
        // id is inserted just after the stored cursor. Stored tables absent from the new list are
        // kept. Example: stored [2, 5] and new [3, 5] give [2, 3, 5], with 5 replaced.
        int newTableIt = newCurrentRoomTables.size() - 1;
        int currentTableIt = multiplayerState.getCurrentRoomTables().size() - 1;

        // update tables
        while (currentTableIt >= 0 && newTableIt >= 0) {

            TableInfo currentTable = multiplayerState.getCurrentRoomTables().get(currentTableIt);
            TableInfo newTable = newCurrentRoomTables.get(newTableIt);

            // same display id: replace the current table
            if (currentTable.getDisplayId() == newTable.getDisplayId()) {
                multiplayerState.getCurrentRoomTables().set(currentTableIt, newTable);
            }
            // current display id is higher
            else if (currentTable.getDisplayId() >= newTable.getDisplayId()) {
                currentTableIt--;
                continue;
            }
            // new display id is higher
            else {
                multiplayerState.getCurrentRoomTables().add(currentTableIt + 1, newTable);
            }

            newTableIt--;
        }

        // add remaining tables
        while (newTableIt >= 0) {
            multiplayerState.getCurrentRoomTables().add(0, newCurrentRoomTables.get(newTableIt));
            newTableIt--;
        }

        Map<String, Object> userInfo = new HashMap<String,Object>();
        // Observers receive the filtered, sorted new list, not the merged stored list.
        userInfo.put("MultiplayerRoomTablesUpdatedArrayKey", newCurrentRoomTables);
        notificationCenter.postNotification("MultiplayerRoomTablesUpdatedNotification", this, userInfo);
    }

    public void leaveRoom() {

        // When the room connection is down nothing happens, so the pending room id, the current
        // room and the table list are left as they are.
        if (roomServerConnection.isConnected()) {
            multiplayerState.setAwaitingJoinRoomUniqueId(null);
            multiplayerState.setCurrentRoom(null);
            multiplayerState.getCurrentRoomTables().clear();
            roomServerConnection.sendMessage(messageFactory.createLeaveRoomMessage());
        }
    }

    public void moveToTablePosition(PlayerPosition position) {
        roomServerConnection.sendMessage(messageFactory.createMoveToTablePositionMessage(position));
    }

    public void bootPlayer(String playerUuid) {
        // The message is built in every case but sent on the game server only while a game is set.
        GameMessage message = messageFactory.createBootPlayerMessage(playerUuid);

        if (multiplayerState.getGame() != null) {
            gameServerConnection.sendMessage(message);
        }
    }

    public void makePublicGame(boolean isPublic) {

        // Needs a current table uuid; without one it logs an error and sends nothing.
        String currentTableUuid = multiplayerState.getCurrentTable() != null ? multiplayerState.getCurrentTable().getUuid() : null;

        if (currentTableUuid == null) {
            logger.error("Cannot set public game when there is no current table.");
            return;
        }

        roomServerConnection.sendMessage(messageFactory.createSetPublicGameMessage(currentTableUuid, isPublic));
    }

    public void sendChatMessage(String message) {
        // The same message object goes to each connected server, so with both up it is sent twice,
        // once per server, and with neither up it is dropped without notice.
        GameMessage chatMessage = messageFactory.createChatMessage(message);

        if (roomServerConnection.isConnected()) {
            roomServerConnection.sendMessage(chatMessage);
        }

        if (gameServerConnection.isConnected()) {
            gameServerConnection.sendMessage(chatMessage);
        }
    }

    /**
     * Players are compared by client uuid, and the UI hears of joins only when one table replaces
     * another, for uuids absent from the old table. Host status holds only when the new table has
     * a self player who is host; the matchmaking flag keeps its old value when the table is
     * cleared, and the notification carries a uuid only for a non-null table.
     */
    public void updateCurrentTable(TableInfo newCurrentTable) {

        TableInfo currentTable = multiplayerState.getCurrentTable();

        if (currentTable != null && newCurrentTable != null) {

            List<PlayerInfo> currentPlayers = currentTable.getPlayers();
            List<PlayerInfo> newPlayers = newCurrentTable.getPlayers();

            Set<String> currentUuids = new HashSet<String>();

            for (PlayerInfo currentPlayersInfo : currentPlayers) {
                currentUuids.add(currentPlayersInfo.getClientUuid());
            }

            List<PlayerInfo> joinedPlayers = new ArrayList<PlayerInfo>();

            for (PlayerInfo newPlayersInfo : newPlayers) {

                if (!currentUuids.contains(newPlayersInfo.getClientUuid())) {
                    joinedPlayers.add(newPlayersInfo);
                }
            }

            if (joinedPlayers.size() > 0) {
                multiplayerUiDelegate.playersJoinedGame(joinedPlayers);
            }
        }

        multiplayerState.setCurrentTable(newCurrentTable);

        multiplayerState.setTableHost(newCurrentTable != null && newCurrentTable.getSelfPlayer() != null && newCurrentTable.getSelfPlayer().isHost());

        if (newCurrentTable != null) {
            multiplayerState.setMatchmaking(newCurrentTable.isMatchmaking());
        }

        Map<String, Object> userInfo = new HashMap<String,Object>();

        if (newCurrentTable != null) {
            userInfo.put("MultiplayerTableUuidUserInfoKey", newCurrentTable.getUuid());
        }

        notificationCenter.postNotification("MultiplayerCurrentTableUpdatedNotification", multiplayerState.getCurrentTable(), userInfo);
    }

    public void updateGameStatusFromCurrentGame() {
        // With no game set, a null status is sent to the game server.
        updateGameStatus(multiplayerState.getGame() != null ? multiplayerDelegate.getGameStatus(multiplayerState.getGame()) : null);
    }

    public void updateGameStatus(String status) {
        gameServerConnection.sendMessage(messageFactory.createGameStatusMessage(status));
    }

    // Dependency Injection

    public void setTokenService(TokenService tokenService) {
        this.tokenService = tokenService;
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

    public void setMultiplayerUiDelegate(MultiplayerUiDelegate<CardGameType> multiplayerUiDelegate) {
        this.multiplayerUiDelegate = multiplayerUiDelegate;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setMultiplayerActivityController(MultiplayerActivityMonitorDelegate multiplayerActivityController) {
        this.multiplayerActivityController = multiplayerActivityController;
    }
}
