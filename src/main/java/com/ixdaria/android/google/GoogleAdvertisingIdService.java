/*
 * Caches the Google Play services "limit ad tracking" setting in the key-value store so it can be
 * read synchronously. When Play services are available, the constructor starts a background thread
 * that fetches the advertising ID info and writes the flag; isLimitAdTrackingEnabled reads the
 * stored value, so until that thread finishes it returns the value from an earlier run or the
 * store's default.
 */
package com.ixdaria.android.google;

import android.content.Context;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.galroren.exception.ExceptionHandler;

public class GoogleAdvertisingIdService {

    private static final String LimitAdTrackingEnabledKey = "LimitAdTrackingEnabled";
    
    private AppKeyValueStore keyValueStore;
    private ExceptionHandler exceptionHandler;
    private Context context;
    
    public GoogleAdvertisingIdService() {
        super();

        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
        DependencyInjector.registerObject(this);

        if (AndroidUtils.isGooglePlayServicesAvailable()) {
            // getAdvertisingIdInfo blocks on a Play services connection and may not run on the
            // main thread, hence the separate thread.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        final boolean enabled = adInfo.isLimitAdTrackingEnabled();

                        keyValueStore.setBoolean(LimitAdTrackingEnabledKey, enabled);
                    } catch (Throwable t) {
                        exceptionHandler.handleException(t);
                    }
                }
            }).start();
        } // Else we still have the value from previous session
    }

    public boolean isLimitAdTrackingEnabled() {
        return keyValueStore.getBoolean(LimitAdTrackingEnabledKey);
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
