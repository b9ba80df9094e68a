/*
 * A lazily created singleton Config whose values are exposed only when debugging is allowed;
 * otherwise every lookup sees registered defaults alone. Access is allowed on emulators and debug
 * builds, or when the remote DebugConfigEnabled flag is on and either the app was opened with a
 * URL whose host matches a fixed value or a fixed package is installed. The URL case is recorded
 * by the appDidOpenURL observer registered in the constructor.
 */
package com.ixdaria.android.config;

import android.net.Uri;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

public class DebugConfig extends Config {
    private static DebugConfig DEBUG_CONFIG = null;
    private AppConfig appConfig;
    private NotificationCenter notificationCenter;
    private boolean availableFromURL = false;

    private DebugConfig()
    {
        super();

        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        // notificationCenter must already be injected at this point; the observer method is passed
        // by its name string, so renaming appDidOpenURL breaks the subscription.
        notificationCenter.addObserver(this, "appDidOpenURL", "AppDidOpenURLNotification");
    }

    public static DebugConfig getInstance() {
        if (DEBUG_CONFIG == null) {
            DEBUG_CONFIG = new DebugConfig();
        }

        return DEBUG_CONFIG;
    }

    public static boolean isAvailable() {
        return getInstance().available();
    }

    public void appDidOpenURL(Notification notification) {
        Uri uri = (Uri)notification.getUserInfoKey("AppDidOpenURLUserInfoKey");

        if (uri == null || uri.getHost() == null) {
            return;
        }

        if (uri.getHost().equals("com.ixdaria.key.to.the.mint")) {
            // The flag is only ever set, never cleared, so access lasts for the life of this
            // instance.
            this.availableFromURL = true;
        }
    }

    private boolean available() {
        if (AndroidUtils.isRunningOnEmulator() || AndroidUtils.isDebugBuild()) {
            return true;
        }

        if (!this.appConfig.getBoolean("DebugConfigEnabled")) {
            return false;
        }

        return this.availableFromURL || AndroidUtils.isPackageInstalled("com.ixdaria.keytothemint");
    }

    /**
     * getFloat is not overridden, but Config.getFloat reads through this getObject, so it is gated
     * the same way.
     */
    @Override
    public Object getObject(String key) {
        if (this.isAvailable()) {
            return super.getObject(key);
        }

        if (this.defaultValues.get(key) == null) {
            return null;
        }

        return this.defaultValues.get(key);
    }

    @Override
    public String getString(String key) {
        if (this.isAvailable()) {
            return super.getString(key);
        }

        // When unavailable, a default of the wrong type gives null, matching the fallback of
        // Config.getString but without logging.
        Object defaultValue = this.defaultValues.get(key);
        if (defaultValue != null && defaultValue instanceof String) {
            return (String)this.defaultValues.get(key);
        }

        return null;
    }

    @Override
    public int getInteger(String key) {
        if (this.isAvailable()) {
            return super.getInteger(key);
        }

        Object defaultValue = this.defaultValues.get(key);
        if (defaultValue != null && defaultValue instanceof Number) {
            return ((Number)this.defaultValues.get(key)).intValue();
        }

        return 0;
    }

    @Override
    public boolean getBoolean(String key) {
        if (this.isAvailable()) {
            return super.getBoolean(key);
        }

        Object defaultValue = this.defaultValues.get(key);
        if (defaultValue != null && defaultValue instanceof Boolean) {
            return (Boolean)this.defaultValues.get(key);
        }

        return false;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
}
