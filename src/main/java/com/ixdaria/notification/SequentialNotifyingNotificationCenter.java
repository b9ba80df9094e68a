package com.ixdaria.notification;

import java.util.List;

/**
 * Delivers each notification to its observers one after another, in the order they were added,
 * on the thread that posts it.
 */
public class SequentialNotifyingNotificationCenter extends BaseNotificationCenter {

    @Override
    protected void postNotificationToObjectMethods(Notification notification, List<ObjectMethod> objectMethods) {
        for (ObjectMethod objectMethod : objectMethods) {
            objectMethod.invoke(notification);
        }
    }
}
