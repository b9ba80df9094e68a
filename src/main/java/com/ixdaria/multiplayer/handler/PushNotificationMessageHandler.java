/*
 * Turns a game message into a push-notification user-info map and passes it to the multiplayer UI
 * delegate. handle converts the parameter JSON to a map stamped with the message's creation date.
 * handlePushNotificationUserInfo adds the current time when no date entry is present, so the
 * delegate always receives the date key. The constructor registers the instance with
 * DependencyInjector under its class.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.GameMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PushNotificationMessageHandler extends MessageHandler {

    public static final String PushNotificationCreationDateKey = "PushNotificationCreationDateKey";

    public PushNotificationMessageHandler() {
        DependencyInjector.registerObject(this, PushNotificationMessageHandler.class);
    }

    @Override
    public void handle(GameMessage message) {
        Map<String, Object> userInfo = null;

        userInfo = this.appendDateToUserInfo(message.getCreationDate(), message.getParameterJson().toMap());

        this.handlePushNotificationUserInfo(userInfo);
    }

    protected void handlePushNotificationUserInfo(Map<String, Object> userInfo) {
        if (!userInfo.containsKey(PushNotificationCreationDateKey)) {
            userInfo = this.appendDateToUserInfo(new Date(), userInfo);
        }

        multiplayerUiDelegate.handlePushNotificationUserInfo(userInfo);
    }

    /**
     * Works on a copy and leaves the caller's map unchanged; a null date returns an unstamped
     * copy, which handlePushNotificationUserInfo then stamps with the current time.
     */
    protected Map<String, Object> appendDateToUserInfo(Date date, Map<String, Object> userInfo) {
        Map<String, Object> newUserInfo = new HashMap<>(userInfo);

        if (date != null) {
            newUserInfo.put(PushNotificationCreationDateKey, date);
        }

        return newUserInfo;
    }

    @Override
    public boolean handleMessagesInBackground() {
        return true;
    }
}
