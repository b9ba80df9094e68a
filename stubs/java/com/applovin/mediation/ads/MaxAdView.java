// Stand-in for AppLovin MAX's MaxAdView: a plain view that, once loaded, shows a placeholder (a
// solid colour with the word "Ad"); every load succeeds, with the callback on the main looper.
// There is no auto-refresh, and local extra parameters are accepted and not used.
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.ixdaria.stubs.ads.PlaceholderAdView;

public class MaxAdView extends PlaceholderAdView {
    private final String adUnitId;

    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener value) {
        listener = value;
    }

    public void loadAd() {
        loadPlaceholder(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded(new MaxAd(adUnitId, MaxAdFormat.BANNER));
                }
            }
        });
    }

    public void setLocalExtraParameter(String key, Object value) {
    }

    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void destroy() {
        destroyPlaceholder();
        listener = null;
    }
}
