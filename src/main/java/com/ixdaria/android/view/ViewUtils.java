package com.ixdaria.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Static view helpers.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Draws a view that is not attached to a window into a new ARGB_8888 bitmap of the view's
     * measured size. The caller measures the view first; it is measured again at exactly that size
     * (so content changed since, such as new text, is laid out) and laid out at (0, 0) before it is
     * drawn. A view measured at 0 gives a 1-pixel bitmap, since a bitmap can't be empty.
     */
    public static Bitmap bitmapFromView(View view) {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();

        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }
}
