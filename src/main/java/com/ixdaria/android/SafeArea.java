package com.ixdaria.android;

import android.graphics.Rect;
import android.view.WindowInsets;

/**
 * The part of a window that system bars and cutouts leave free, given as the insets on each side,
 * in pixels.
 */
public class SafeArea {
    private final Rect insetsPx;

    public SafeArea(WindowInsets windowInsets) {
        // The same insets as AndroidUtils.getSafeArea.
        this.insetsPx = new Rect(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
    }

    /**
     * Left, top, right and bottom insets in pixels (a Rect used as four widths, not as a
     * rectangle). A new copy each time.
     */
    public Rect getInsetsPx() {
        return new Rect(insetsPx);
    }
}
