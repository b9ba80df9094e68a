// Stand-in for the AppsFlyer SDK (attribution): nothing is sent; start reports success, events are dropped.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * The key and the conversion listener are ignored, so no conversion data ever arrives, unlike
     * AppsFlyer, which delivers it to that listener.
     */
    public void init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
    }

    public void start(Context context, String devKey, final AppsFlyerRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    public void setSharingFilterForPartners(String... partners) {
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }
}
