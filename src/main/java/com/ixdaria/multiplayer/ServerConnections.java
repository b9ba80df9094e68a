/*
 * Builds the game and room server connections, sets their type labels, and registers both
 * connections and this holder with the dependency injector under fixed names. Other objects, such
 * as every MessageHandler, look them up by those names.
 */
package com.ixdaria.multiplayer;

import com.ixdaria.dependencies.DependencyInjector;

public class ServerConnections {

    private ServerConnection gameServerConnection = new ServerConnection();

    private ServerConnection roomServerConnection;

    public ServerConnections() {
        gameServerConnection.setServerType("GameServer");
        // Only the game connection is marked as supporting reconnect; the room connection keeps
        // whatever default ServerConnection has.
        gameServerConnection.setSupportsReconnect(true);
        roomServerConnection = new ServerConnection();
        roomServerConnection.setServerType("RoomServer");
        // These registration names must match the names MessageHandler requests exactly, e.g.
        // "GameServerConnection" and "RoomServerConnection".
        DependencyInjector.registerObject(gameServerConnection, "GameServerConnection");
        DependencyInjector.registerObject(roomServerConnection, "RoomServerConnection");
        DependencyInjector.registerObject(this, "ServerConnections");
    }

    public ServerConnection getRoomServerConnection() {
        return roomServerConnection;
    }

    public ServerConnection getGameServerConnection() {
        return gameServerConnection;
    }
}
