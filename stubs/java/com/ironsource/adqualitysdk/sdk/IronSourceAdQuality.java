// Stand-in for ironSource AdQuality's IronSourceAdQuality: initialisation succeeds, and the
// config's listener is told so on the main looper.
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IronSourceAdQuality {
    private static IronSourceAdQuality instance;

    private IronSourceAdQuality() {
    }

    public static synchronized IronSourceAdQuality getInstance() {
        if (instance == null) {
            instance = new IronSourceAdQuality();
        }
        return instance;
    }

    public void initialize(Context context, String appKey, ISAdQualityConfig config) {
        final ISAdQualityInitListener listener = config.getAdQualityInitListener();
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.adQualitySdkInitSuccess();
                }
            });
        }
    }
}
