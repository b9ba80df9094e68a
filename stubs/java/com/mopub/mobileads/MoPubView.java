// Stand-in for MoPub's MoPubView (a discontinued SDK): a plain view that, once loaded, shows a
// placeholder (a solid colour with the word "Ad"); every load succeeds, with the callback on the
// main looper. There is no auto-refresh. getAdViewController is private, as the game reaches it by
// reflection.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MoPubView extends View {
    private static final int PLACEHOLDER_COLOUR = 0xFF607D8B;

    private final AdViewController adViewController = new AdViewController();

    private String adUnitId;

    private String keywords;

    private BannerAdListener bannerAdListener;

    private boolean loaded = false;

    private boolean destroyed = false;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String value) {
        adUnitId = value;
    }

    public void setBannerAdListener(BannerAdListener value) {
        bannerAdListener = value;
    }

    public void setKeywords(String value) {
        keywords = value;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setAutorefreshEnabled(boolean enabled) {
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
                if (bannerAdListener != null) {
                    bannerAdListener.onBannerLoaded(MoPubView.this);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        bannerAdListener = null;
    }

    private AdViewController getAdViewController() {
        return adViewController;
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

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }
}
