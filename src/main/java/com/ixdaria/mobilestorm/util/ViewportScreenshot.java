package com.ixdaria.mobilestorm.util;

import android.graphics.Bitmap;

/**
 * The viewport's pixels as read back by Viewport.renderToBitmap. blank is true when every pixel
 * has the same color, which usually means nothing has been drawn yet.
 */
public class ViewportScreenshot {

    private Bitmap bitmap;
    private boolean blank;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isBlank() {
        return blank;
    }

    public void setBlank(boolean blank) {
        this.blank = blank;
    }
}
