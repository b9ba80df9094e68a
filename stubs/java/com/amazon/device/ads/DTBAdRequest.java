// Stand-in for Amazon Publisher Services' DTBAdRequest: every bid request fails with no fill, on
// the main looper; sizes and custom targets are accepted and not used.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    public DTBAdRequest() {
    }

    public void putCustomTarget(String key, String value) {
    }

    public void setSizes(DTBAdSize... sizes) {
    }

    public void loadAd(final DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL));
            }
        });
    }
}
