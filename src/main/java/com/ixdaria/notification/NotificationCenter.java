package com.ixdaria.notification;

import java.util.Map;

/**
 * Delivers named notifications to registered observers. A selector names a public method of the
 * observer that takes one Notification. A null notification name or sender object on an
 * observation means any name or any sender.
 */
public interface NotificationCenter {

    /**
     * Observes the named notification from any sender.
     */
    void addObserver(Object observer, String selector, String notificationName);

    /**
     * @param notificationName The name to observe, or null for every name
     * @param object The sender to observe, or null for every sender; compared by identity
     */
    void addObserver(Object observer, String selector, String notificationName, Object object);

    /**
     * Observes the named notification from any sender; the observer is held strongly.
     */
    void addObserver(NotificationObserver observer, String notificationName);

    /**
     * Removes every observation made by the observer.
     */
    void removeObserver(Object observer);

    /**
     * Removes the observer's observations of the named notification, whatever their sender.
     */
    void removeObserver(Object observer, String notificationName);

    /**
     * @param notificationName The name whose observations are removed, or null for all names
     * @param object The sender whose observations are removed, or null for all senders
     */
    void removeObserver(Object observer, String notificationName, Object object);

    /**
     * Posts with no sender. userInfo may be null.
     */
    void postNotification(String notificationName, Map<String,Object> userInfo);

    /**
     * Posts from the given sender, which may be null. userInfo may be null.
     */
    void postNotification(String notificationName, Object object, Map<String,Object> userInfo);
}
