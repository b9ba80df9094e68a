// Stand-in for Google AdMob's AdView: a plain view that, once loaded, shows a placeholder (a solid
// colour with the word "Ad") at its ad size; every load succeeds, with the callback on the main
// looper.
package com.google.android.gms.ads;

import android.content.Context;

import com.ixdaria.stubs.ads.PlaceholderAdView;

public class AdView extends PlaceholderAdView {
    private String adUnitId;

    private AdListener adListener;

    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String value) {
        adUnitId = value;
    }

    public void setAdListener(AdListener value) {
        adListener = value;
    }

    public void setAdSize(AdSize value) {
        adSize = value;
        requestLayout();
    }

    public void loadAd(AdRequest adRequest) {
        loadPlaceholder(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyPlaceholder();
        adListener = null;
    }

    /**
     * The stand-in has no mediation response to describe.
     */
    public ResponseInfo getResponseInfo() {
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(adSize.width * density), widthMeasureSpec),
                resolveSize(Math.round(adSize.height * density), heightMeasureSpec));
    }
}
