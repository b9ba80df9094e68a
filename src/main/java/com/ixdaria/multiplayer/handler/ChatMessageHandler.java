/*
 * Passes incoming chat messages to the injected ChatController, skipping repeats. A message
 * carrying a uniqueId that was seen among the last 50 ids is dropped before any other field is
 * read.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ChatController;
import com.ixdaria.multiplayer.ChatMessage;
import com.ixdaria.multiplayer.GameMessage;
import com.galroren.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageHandler extends MessageHandler {

    ChatController chatController;

    /**
     * Insertion-ordered ids of recently shown messages, oldest first, capped at 50 entries.
     */
    private List<String> recentShownMessageUniqueIds;

    public ChatMessageHandler() {
        DependencyInjector.requestInjection(this, "ChatController", "chatController");
        recentShownMessageUniqueIds = new ArrayList<>();
    }

    public boolean handleMessagesInBackground() {
        return true;
    }

    @Override
    public void handle(GameMessage message) {
        JsonObject parameterJson = message.getParameterJson();
        // A message with no uniqueId skips deduplication entirely, so identical messages without
        // ids are all shown.
        String uniqueId = parameterJson.optString("uniqueId", null);
        if (uniqueId != null) {
            if (recentShownMessageUniqueIds.contains(uniqueId)) {
                // Already shown this message
                return;
            } else {
                recentShownMessageUniqueIds.add(uniqueId);
                // Bounds memory: adding the 51st id removes the one at index 0, leaving 50, so an
                // id seen 51 unique messages ago would be shown again.
                if (recentShownMessageUniqueIds.size() > 50) {
                    recentShownMessageUniqueIds.remove(0);
                }
            }
        }

        String from = message.getParameterJson().getString("sender");
        String msg = message.getParameterJson().getString("message");
        // senderId is optional; when the key is absent, the ChatMessage gets null for it.
        String senderId = null;
        if (message.getParameterJson().has("senderId")) {
            senderId = message.getParameterJson().getString("senderId");
        }
        chatController.receivedMessage(new ChatMessage(from, msg, senderId));
    }

    public void setChatController(final ChatController chatController) {
        this.chatController = chatController;
    }
}
