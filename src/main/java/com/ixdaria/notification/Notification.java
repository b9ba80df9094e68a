package com.ixdaria.notification;

import java.util.Map;

/**
 * A named message posted through a NotificationCenter, with an optional sender object and an
 * optional userInfo map.
 */
public class Notification {
    private String name;
    private Object object;
    private Map<String,Object> userData;

    public Notification() {
    }

    public Notification(String name, Object object, Map<String,Object> userData) {
        this.name = name;
        this.object = object;
        this.userData = userData;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The sender given when the notification was posted, or null.
     */
    public Object getObject() {
        return object;
    }

    /**
     * The userInfo map as posted; null when the notification was posted without one.
     */
    public Map<String,Object> getUserData() {
        return userData;
    }

    /**
     * Returns null when there is no userInfo map or the key is absent.
     */
    public Object getUserInfoKey(String key) {
        if (userData == null) {
            return null;
        }

        return userData.get(key);
    }
}
