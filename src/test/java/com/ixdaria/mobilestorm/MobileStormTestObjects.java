package com.ixdaria.mobilestorm;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.analytics.LoggingAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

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
}
