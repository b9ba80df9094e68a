/*
 * Routes each incoming GameMessage by its name to one handler from a fixed table built in the
 * constructor. Handlers that opt into background handling run at once. All others wait in a FIFO
 * queue that is drained only while a current activity is set. setCurrentActivity drains the queue
 * whenever a new activity arrives, and the exit-multiplayer notification empties it. Both the
 * activity and the notification center come from the dependency injector, which this object also
 * registers itself with.
 */
package com.ixdaria.multiplayer.handler;

import android.app.Activity;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatingMessageHandler extends MessageHandler {

    private static final Logger logger = LoggerFactory.getLogger("DelegatingMessageHandler");

    private Activity currentActivity;

    private NotificationCenter notificationCenter;

    /**
     * Maps a message name to its single handler instance; each handler is created once here and
     * reused for every message with that name.
     */
    private Map<String, MessageHandler> handlersByMessageName;

    /**
     * Messages whose handlers need an activity, kept in arrival order until one is available.
     */
    private Queue<GameMessage> queuedMessages;

    public DelegatingMessageHandler() {
        handlersByMessageName = new HashMap<>();
        queuedMessages = new LinkedList<>();

        handlersByMessageName.put("game action", new GameActionMessageHandler());
        handlersByMessageName.put("game deck", new GameDeckMessageHandler());
        handlersByMessageName.put("game state", new GameStateMessageHandler());
        handlersByMessageName.put("send data", new SendDataMessageHandler());
        handlersByMessageName.put("start game", new StartGameMessageHandler());
        handlersByMessageName.put("start game failed", new StartGameFailedMessageHandler());
        handlersByMessageName.put("pools available", new PoolsAvailableMessageHandler());
        handlersByMessageName.put("pool joined", new PoolJoinedMessageHandler());
        handlersByMessageName.put("pool join failed", new PoolJoinFailedMessageHandler());
        handlersByMessageName.put("rooms available", new RoomsAvailableMessageHandler());
        handlersByMessageName.put("switch server", new SwitchServerMessageHandler());
        handlersByMessageName.put("table update", new TableUpdateMessageHandler());
        handlersByMessageName.put("room joined", new RoomJoinedMessageHandler());
        handlersByMessageName.put("table joined", new TableJoinedMessageHandler());
        handlersByMessageName.put("table join failed", new TableJoinFailedMessageHandler());
        handlersByMessageName.put("ready to start", new ReadyToStartMessageHandler());
        handlersByMessageName.put("update players", new PlayersUpdatedMessageHandler());
        handlersByMessageName.put("boot available", new BootAvailableMessageHandler());
        handlersByMessageName.put("player booted", new PlayerBootedMessageHandler());
        handlersByMessageName.put("player booted from game", new PlayerBootedFromGameMessageHandler());
        handlersByMessageName.put("push notification", new PushNotificationMessageHandler());
        handlersByMessageName.put("player switched to ai", new PlayerSwitchedToAiMessageHandler());
        handlersByMessageName.put("room closed", new RoomClosedMessageHandler());
        handlersByMessageName.put("chat", new ChatMessageHandler());
        handlersByMessageName.put("heartbeat", new HeartbeatMessageHandler());
        handlersByMessageName.put("alert", new AlertMessageHandler());
        handlersByMessageName.put("game result", new GameResultMessageHandler());

        // addObserver below uses the notificationCenter field requested here, so construction
        // relies on the injector filling it during this call.
        DependencyInjector.requestInjection(this, "CurrentActivity", "currentActivity");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.registerObject(this, "DelegatingMessageHandler");
        notificationCenter.addObserver(this, "onExitMultiplayer", "ExitMultiplayerNotification");
    }

    /**
     * A name absent from the table is logged and discarded. A known name either runs immediately
     * or is queued and an immediate drain is attempted.
     */
    public void handle(GameMessage message) {
        MessageHandler handler = handlersByMessageName.get(message.getName());
        if (handler != null) {
            if (handler.handleMessagesInBackground()) {
                handler.handle(message);
            } else {
                // Queueing before draining keeps order: a new message never overtakes older ones
                // still waiting for an activity.
                queuedMessages.add(message);
                handleQueuedMessages();
            }
        } else {
            logger.warn("NO HANDLER REGISTERED FOR MESSAGE TYPE: {}", message.getName());
        }
    }

    /**
     * With no activity nothing is removed. With one, the loop empties the whole queue, including
     * any messages added while earlier ones were being handled.
     */
    protected void handleQueuedMessages() {
        if (currentActivity != null) {
            while (queuedMessages.size() > 0) {
                GameMessage current = queuedMessages.remove();
                // The lookup cannot return null, because handle only queues names it already found
                // in the table.
                handlersByMessageName.get(current.getName()).handle(current);
            }
        }
    }

    /**
     * Drops messages still waiting for an activity; background handlers never queue, so they are
     * unaffected.
     */
    public void onExitMultiplayer(Notification notification) {
        queuedMessages.clear();
    }

    public void setCurrentActivity(Activity currentActivity) {
        // Setting a non-null activity flushes anything queued while none was set; setting null
        // simply stops further draining.
        this.currentActivity = currentActivity;
        handleQueuedMessages();
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
}
