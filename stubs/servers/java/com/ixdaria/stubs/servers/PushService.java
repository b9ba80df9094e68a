// Stand-in for the push service that the game's servers send through (Firebase Cloud Messaging's
// sending side): the messages sent to each device registration token, kept in order until taken.
// A message is the data that FCM hands the app's messaging service (AstarMessagingService):
// "dataJsonString", the push's user info as JSON. Nothing reaches a device by itself: whoever plays
// the device (a test) takes its messages and delivers each as a RemoteMessage.
package com.ixdaria.stubs.servers;

import com.galroren.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushService {

    private final Map<String, List<Map<String, String>>> messagesByDeviceToken = new HashMap<>();

    synchronized void send(String deviceToken, Map<String, Object> userInfo) {
        messagesByDeviceToken.computeIfAbsent(deviceToken, k -> new ArrayList<>())
                .add(Collections.singletonMap("dataJsonString", new JsonObject(userInfo).toString()));
    }

    /**
     * The messages sent to the device since the last call, oldest first.
     */
    public synchronized List<Map<String, String>> takeMessages(String deviceToken) {
        List<Map<String, String>> messages = messagesByDeviceToken.remove(deviceToken);
        return (messages == null) ? new ArrayList<>() : messages;
    }
}
