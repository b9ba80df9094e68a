/*
 * Dispatches server-control messages by their type parameter: join acceptance, join rejection and
 * friend statuses. The serverType parameter selects which of the game or room server connections
 * the join replies act on. An accepted join completes a reconnect or, for a first connect
 * addressed to this app's UUID, stores the server instance details and marks the connection
 * connected. A rejection ends a reconnect or reports the refusal with its user message. Results
 * leave through notificationCenter notifications.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.ServerConnection;
import com.galroren.json.JsonObject;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class SendDataMessageHandler extends MessageHandler {

    @Override
    public void handle(GameMessage message) {
        JsonObject params = message.getParameterJson();

        ServerConnection connection = null;
        // Any serverType other than the two names, or no serverType key, leaves connection null.
        if (params.has("serverType")) {
            if (params.getString("serverType").equals("GameServer")) {
                connection = gameServerConnection;
            } else if (params.getString("serverType").equals("RoomServer")) {
                connection = roomServerConnection;
            }
        }

        if (params.getString("type").equals("joinServerAccepted")) {
            if (connection.isReconnecting()) {
                connection.reconnectSucceeded();
            } else if (connection.isConnecting()) {
                connection.setConnecting(false);

                // Only accept when the client UUID matches this app's UUID
                if (params.getString("clientUuid").equals(AndroidUtils.getAppUuid())) {
                    connection.setServerInstanceUuid(params.getString("serverInstanceUuid"));
                    connection.setServerInstancePublicHost(params.getString("serverInstancePublicHost"));
                    connection.setServerInstancePublicPort(params.getInt("serverInstancePublicPort"));

                    // Sampled before setConnected(true), so ConnectedToServerNotification is
                    // posted only on a change from disconnected to connected, not when an accept
                    // arrives for a link already marked connected.
                    boolean didConnect = !connection.isConnected();
                    connection.setConnected(true);

                    connection.setSwitchingServers(false);

                    connection.acknowledgedByServer();

                    if (didConnect) {
                        notificationCenter.postNotification("ConnectedToServerNotification", connection, null);
                    }
                } else {
                    // On a UUID mismatch, connecting has already been set to false, but no server
                    // details or connected state are set; only an analytics Error event records
                    // it.
                    Map<String, Object> eventData = new HashMap<>();
                    eventData.put("Source", "SendDataMessageHandler");
                    eventData.put("Type", "SendDataMessageHandler");
                    analytics.trackEvent("Error", eventData);
                }
            }
        } else if (params.getString("type").equals("joinServerRejected")) {
            if (connection.isReconnecting()) {
                connection.disconnect(false);
            } else if (connection.isConnecting()) {
                connection.setConnecting(false);
                connection.setConnected(false);

                // userMessage is copied without a has check, while suggestedAction and title are
                // added only when the parameters contain them.
                Map<String, Object> data = new HashMap<>();
                data.put("userMessage", params.get("userMessage"));

                if (params.has("suggestedAction")) {
                    data.put("suggestedAction", params.get("suggestedAction"));
                }

                if (params.has("title")) {
                    data.put("title", params.get("title"));
                }

                notificationCenter.postNotification("ServerConnectionRefusedNotification", connection, data);
            }
        } else if (params.getString("type").equals("playerStatuses")) {
            // Friend statuses arrive in the binary payload rather than the parameters: the bytes
            // are decoded as UTF-8 JSON and posted as a map with no sender object.
            String payloadString = new String(message.getPayload(), Charset.forName("UTF-8"));
            JsonObject payload = new JsonObject(payloadString);
            Map<String, Object> payloadMap = payload.toMap();

            notificationCenter.postNotification("FoundFriendStatusesNotification", null, payloadMap);
        }
    }

    @Override
    public boolean handleMessagesInBackground() {
        return true;
    }
}
