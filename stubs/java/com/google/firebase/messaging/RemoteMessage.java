// Stand-in for Firebase Cloud Messaging: a received message, holding its data as string pairs.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<String, String>();

    /**
     * The string values of the bundle become the message's data.
     */
    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            if (value != null) {
                data.put(key, value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
