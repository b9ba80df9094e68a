package com.ixdaria.android;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.ixdaria.dependencies.DependencyInjector;

/**
 * Static resource lookups through the application context ("AndroidAppContext"), for code that
 * has no Context of its own. Not to be confused with android.content.res.Resources.
 */
public final class Resources {

    private Resources() {
    }

    /**
     * The dimension in dp, whatever unit the resource is written in: 24dp gives 24, and 48px at a
     * density of 2 gives 24.
     */
    public static float dimenDp(int resId) {
        android.content.res.Resources resources = getContext().getResources();
        return resources.getDimension(resId) / resources.getDisplayMetrics().density;
    }

    /**
     * The dimension in whole pixels, rounded as getDimensionPixelSize does (never 0 for a non-zero
     * size).
     */
    public static int dimenPx(int resId) {
        return getContext().getResources().getDimensionPixelSize(resId);
    }

    public static int color(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    public static Drawable drawable(int resId) {
        return ContextCompat.getDrawable(getContext(), resId);
    }

    private static Context getContext() {
        return DependencyInjector.getObjectWithGlobalId("AndroidAppContext");
    }
}
