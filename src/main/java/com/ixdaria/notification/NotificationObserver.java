package com.ixdaria.notification;

/**
 * An observer called directly, without a selector. NotificationCenter holds it strongly, so an
 * anonymous instance stays registered until it is removed.
 */
public interface NotificationObserver {
    void notificationPosted(Notification notification);
}
