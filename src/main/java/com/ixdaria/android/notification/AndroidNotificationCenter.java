/*
 * Extends BaseNotificationCenter to log observers that filter on a specific sender object, warning
 * when that object is an Activity, and delivers each notification by invoking the matched methods
 * one after another on the calling thread.
 */
package com.ixdaria.android.notification;

import android.app.Activity;

import com.ixdaria.notification.BaseNotificationCenter;
import com.ixdaria.notification.Notification;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Android extension of NotificationCenter that logs Activity observation attempts, since Activity
 * objects can be destroyed while still being observed.
 */
public final class AndroidNotificationCenter extends BaseNotificationCenter {
    private static final Logger logger = LoggerFactory.getLogger("AndroidNotificationCenter");

    @Override
    public void addObserver(Object observer, String selector, String notificationName, Object object) {
        // Registration happens first and regardless of the object; a null object is registered
        // without any log.
        super.addObserver(observer, selector, notificationName, object);
        if (object != null) {
            if (object instanceof Activity) {
                logger.warn("Adding observer for an Activity instance: {}. Be careful when doing this, since Activity objects can be destroyed. Make sure you're deregistering on destruction, and re-registering when a replacement Activity is created.", object);
            } else {
                logger.trace("Adding observer for specific object: {}", object);
            }
        }
    }

    @Override
    protected void postNotificationToObjectMethods(Notification notification, List<ObjectMethod> objectMethods) {
        for (ObjectMethod objectMethod : objectMethods) {
            // Methods run in list order, synchronously, before this method returns.
            objectMethod.invoke(notification);
        }
    }


}
