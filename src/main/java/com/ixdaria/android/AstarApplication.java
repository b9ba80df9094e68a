/*
 * Application entry point that wires the process-wide services at startup. onCreate registers the
 * application context, the Application and its AssetManager with DependencyInjector. It requests
 * injection of the notification center, Google API client manager and geolocation service, and
 * hands the context to AndroidUtils. Finally it builds the remaining objects through
 * AndroidObjectFactory and attaches the observer that posts foreground and background
 * notifications.
 */
package com.ixdaria.android;

import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.ixdaria.android.google.GoogleApiClientManager;
import com.ixdaria.android.location.GeoLocationService;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;

public class AstarApplication extends Application {
    private NotificationCenter notificationCenter;
    private GoogleApiClientManager googleApiClientManager;
    private GeoLocationService geoLocationService;

    @Override
    public void onCreate() {
        super.onCreate();

        DependencyInjector.registerObject(this.getApplicationContext(), "AndroidAppContext");
        DependencyInjector.registerObject(this.getApplicationContext(), "AndroidContext");
        DependencyInjector.registerObject(this, "Application");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, GoogleApiClientManager.class);
        DependencyInjector.requestInjection(this, GeoLocationService.class);

        AndroidUtils.setContext(this.getApplicationContext());

        // This registration is what satisfies AssetHelper's injection request for an AssetManager.
        DependencyInjector.registerObject(this.getAssets());

        AndroidObjectFactory.createObjects();

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppForegroundNotificationsLifecycleObserver());
    }

    public void buildGoogleApiClient() {
        // Does nothing until the manager has been injected.
        if(this.googleApiClientManager != null) { this.googleApiClientManager.buildClientIfNeeded(); }
    }

    // Set via dependency injection
    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setGoogleApiClientManager(GoogleApiClientManager manager) {
        this.googleApiClientManager = manager;
    }

    public void setGeoLocationService(GeoLocationService geoLocationService) { this.geoLocationService = geoLocationService; }
}
