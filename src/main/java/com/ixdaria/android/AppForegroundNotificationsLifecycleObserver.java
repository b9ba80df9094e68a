/*
 * Turns process lifecycle start and stop into "AppWillEnterForegroundNotification" and
 * "AppDidEnterBackgroundNotification" posts on the injected NotificationCenter. Each post goes
 * through the main looper with zero delay, so it runs after the lifecycle callback has returned.
 * The center must be injected before the first callback fires.
 */
package com.ixdaria.android;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;

public class AppForegroundNotificationsLifecycleObserver implements DefaultLifecycleObserver {
    private NotificationCenter notificationCenter;

    public AppForegroundNotificationsLifecycleObserver() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {
            @Override
            public void run() {
                // Inside the anonymous Runnable, this is the Runnable itself, so that object is
                // the notification's sender rather than the observer.
                notificationCenter.postNotification("AppWillEnterForegroundNotification", this, null);
            }
        }, 0);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {
            @Override
            public void run() {
                notificationCenter.postNotification("AppDidEnterBackgroundNotification", this, null);
            }
        }, 0);
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
}
