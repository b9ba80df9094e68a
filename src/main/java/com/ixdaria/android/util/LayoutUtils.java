package com.ixdaria.android.util;

import android.graphics.Rect;
import android.view.View;

/**
 * Static layout helpers.
 */
public final class LayoutUtils {

    private LayoutUtils() {
    }

    /**
     * Sets the view's padding to the given left, top, right and bottom widths (such as
     * SafeArea.getInsetsPx()). Padding that is already the same is left alone, so calling this
     * from a layout or insets pass doesn't request another layout.
     */
    public static void applyPaddingIfChanged(View view, Rect paddingPx) {
        if (view.getPaddingLeft() != paddingPx.left || view.getPaddingTop() != paddingPx.top
                || view.getPaddingRight() != paddingPx.right || view.getPaddingBottom() != paddingPx.bottom) {
            view.setPadding(paddingPx.left, paddingPx.top, paddingPx.right, paddingPx.bottom);
        }
    }
}
