/*
 * Lets an implementing object be given a NotificationCenter through one setter.
 */
package com.ixdaria.notification;

public interface NotificationCenterAware {
    void setNotificationCenter(NotificationCenter notificationCenter);
}
