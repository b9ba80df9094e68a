/*
 * Moves the game or room server connection to a new host and port named by the message, and
 * watches that connection's outcome notifications until one arrives. handle optionally records a
 * pending game UUID, registers observers, flags the connection as switching and connects; for the
 * room server it also asks the controller to rejoin a pool or room. serverConnectionSucceeded and
 * serverConnectionFailed are reached by name through notificationCenter, and each removes all
 * three observers for the connection. A game server failure is reported only while a game UUID is
 * set, while a room server failure alerts and disconnects multiplayer.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.ServerConnection;
import com.ixdaria.notification.Notification;
import com.galroren.json.JsonObject;

public class SwitchServerMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        JsonObject params = message.getParameterJson();

        ServerConnection connection = null;
        if (params.getString("serverType").equals("GameServer")) {
            connection = gameServerConnection;
        } else if (params.getString("serverType").equals("RoomServer")) {
            connection = roomServerConnection;
        }

        String serverHost = params.getString("serverHost");
        int serverPort = params.getInt("serverPort");

        if (params.has("pendingGameUuid")) {
            String pendingGameUuid = params.getString("pendingGameUuid");

            multiplayerState.setGameUuid(pendingGameUuid);
        }

        // Registered before connect, so a notification posted while connect runs still reaches
        // this handler; the connection is passed as the sender filter.
        startObservingNotificationsForConnection(connection);

        // SendDataMessageHandler resets this flag to false when the new server accepts the join.
        connection.setSwitchingServers(true);
        connection.connect(serverHost, serverPort);

        if (connection == roomServerConnection) {
            multiplayerController.rejoinPoolOrRoom();
        }
    }

    protected void startObservingNotificationsForConnection(ServerConnection connection) {
        // Callbacks are named by string, so renaming serverConnectionSucceeded or
        // serverConnectionFailed means changing these arguments too; failed and refused
        // connections share one callback.
        notificationCenter.addObserver(this, "serverConnectionSucceeded", "ConnectedToServerNotification", connection);
        notificationCenter.addObserver(this, "serverConnectionFailed", "ServerConnectionFailedNotification", connection);
        notificationCenter.addObserver(this, "serverConnectionFailed", "ServerConnectionRefusedNotification", connection);
    }

    protected void stopObservingNotificationsForConnection(ServerConnection connection) {
        notificationCenter.removeObserver(this, "ConnectedToServerNotification", connection);
        notificationCenter.removeObserver(this, "ServerConnectionFailedNotification", connection);
        notificationCenter.removeObserver(this, "ServerConnectionRefusedNotification", connection);
    }

    public void serverConnectionSucceeded(Notification notification) {
        stopObservingNotificationsForConnection((ServerConnection)notification.getObject());
    }

    public void serverConnectionFailed(Notification notification) {
        ServerConnection connection = (ServerConnection)notification.getObject();

        if (connection == gameServerConnection) {
            if (multiplayerState.getGameUuid() != null) {
                String title = "Could Not Start Game";
                String message = "Sorry, there was a problem starting the game. Please, try again later.";

                multiplayerUiDelegate.displayAlert(title, message);

                multiplayerController.didFailToStartGame();
            }
        } else if (connection == roomServerConnection) {
            String title = "Could Not Join Room";
            String message = "Sorry, there was a problem establishing a connection to the game room. Please, try again later.";
            multiplayerUiDelegate.displayAlert(title, message);

            multiplayerController.disconnectMultiplayer();
        }

        stopObservingNotificationsForConnection(connection);
    }

    @Override
    public boolean handleMessagesInBackground() {
        return true;
    }
}
