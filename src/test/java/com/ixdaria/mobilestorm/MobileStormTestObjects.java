package com.ixdaria.mobilestorm;

import android.app.Activity;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.analytics.LoggingAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The objects that the card game creates for the engine, made afresh for one test: what
 * AstarApplication and AndroidObjectFactory register first (context, notification center,
 * analytics, configuration), MobileStormObjectFactory's objects, and the Scene that
 * HeartsObjectFactory registers.
 */
public final class MobileStormTestObjects {

    private MobileStormTestObjects() {
    }

    public static Scene createObjects() {
        DependencyInjector.reset();

        // Registers itself as "NotificationCenter".
        new SequentialNotifyingNotificationCenter();
        DependencyInjector.registerObject(RuntimeEnvironment.getApplication(), "AndroidContext");
        AndroidUtils.setContext(RuntimeEnvironment.getApplication());
        DependencyInjector.registerObject(new LoggingAnalytics(), "Analytics");
        // Registers itself as "AppConfig"; TextureLoader adds its default to it.
        new AppConfig("http://localhost/config.json");

        MobileStormObjectFactory.createObjects();

        Scene scene = new Scene();
        DependencyInjector.registerObject(scene);

        return scene;
    }

    /**
     * A main activity registered as "MainActivity" and announced as resumed, which starts the
     * Scene's updater as the app's main activity does.
     */
    public static Activity resumeMainActivity() {
        Activity mainActivity = Robolectric.buildActivity(Activity.class).get();
        DependencyInjector.registerObject(mainActivity, "MainActivity");
        notificationCenter().postNotification("ActivityDidResumeNotification", mainActivity, null);
        return mainActivity;
    }

    /**
     * Announces the main activity as paused, which stops the Scene's updater.
     */
    public static void pauseMainActivity(Activity mainActivity) {
        notificationCenter().postNotification("ActivityDidPauseNotification", mainActivity, null);
    }

    private static NotificationCenter notificationCenter() {
        return DependencyInjector.getObjectWithGlobalId("NotificationCenter");
    }
}
