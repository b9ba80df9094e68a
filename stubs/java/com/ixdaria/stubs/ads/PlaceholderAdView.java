// Part of the ad SDK stand-ins: the banner view that the AdMob, AppLovin MAX and MoPub banner
// stand-ins extend. Once loaded it shows a placeholder (a solid colour with the word "Ad"); every
// load succeeds on the main looper, unless the view is destroyed first. Like an ad, it takes taps.
package com.ixdaria.stubs.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class PlaceholderAdView extends View {
    private static final int PLACEHOLDER_COLOUR = 0xFF607D8B;

    private boolean loaded = false;

    private boolean destroyed = false;

    public PlaceholderAdView(Context context) {
        super(context);
        setClickable(true);
    }

    /**
     * Shows the placeholder on the main looper, then runs onLoaded (the SDK's load callback).
     */
    protected void loadPlaceholder(final Runnable onLoaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                loaded = true;
                invalidate();
                onLoaded.run();
            }
        });
    }

    protected void destroyPlaceholder() {
        destroyed = true;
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
