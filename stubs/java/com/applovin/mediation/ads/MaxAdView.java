// Stand-in for AppLovin MAX's MaxAdView: a plain view that, once loaded, shows a placeholder (a
// solid colour with the word "Ad"); every load succeeds, with the callback on the main looper.
// There is no auto-refresh, and local extra parameters are accepted and not used.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends View {
    private static final int PLACEHOLDER_COLOUR = 0xFF607D8B;

    private final String adUnitId;

    private MaxAdViewAdListener listener;

    private boolean loaded = false;

    private boolean destroyed = false;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener value) {
        listener = value;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                loaded = true;
                invalidate();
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
        destroyed = true;
        listener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loaded) {
            canvas.drawColor(PLACEHOLDER_COLOUR);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(getHeight() / 2f);
            canvas.drawText("Ad", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        }
    }
}
