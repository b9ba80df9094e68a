package com.ixdaria.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.ixdaria.android.R;

/**
 * Opaque vertical grey gradient, with an optional solid action bar strip across the top.
 */
public class BackgroundGradientDrawable extends Drawable
{
    private boolean drawActionBarBackground = false;
    private int actionBarBackgroundColor;
    private int actionBarHeight;
    /**
     * Extra height in pixels added below the action bar strip.
     */
    private int extendedActionBarHeight = 0;


    public BackgroundGradientDrawable()
    {

    }

    public BackgroundGradientDrawable(Context context, boolean drawActionBarBackground)
    {
        this();

        this.drawActionBarBackground = drawActionBarBackground;

        this.actionBarBackgroundColor = context.getResources().getColor(R.color.astartheme_actionbar_background_color);

        TypedArray actionBarSizeTypedArray = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        // Pixel height from the theme's actionBarSize, or 0 if the theme does not define it.
        this.actionBarHeight = (int) actionBarSizeTypedArray.getDimension(0, 0);
        actionBarSizeTypedArray.recycle();
    }

    @Override
    public void draw(Canvas canvas)
    {
        int height = getBounds().height();
        int width = getBounds().width();

        // Bitmap.createBitmap throws for a zero width or height.
        if (width == 0 || height == 0)
            return;

        // Because this is a repeating pattern, lets try a vertical strip of 20 pixels wide.
        // This should get this to use less memory
        Rect r = new Rect(0, 0, Math.min(20, width), height);

        // Create new bitmap which we will fill iwth our pixel.
        Bitmap b = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);

        // The gradient spans 36 grey levels over the full height, so this is the number of pixels per grey level.
        float changePerPixel = (float)r.height() / 36.0f;

        // The grey level goes down from 55 at the top
        for (int y = 0; y < r.height(); y++)
        {
            // Calculate the whole color change and fractional change
            float colorChangeFloat = 55 - (float) y / changePerPixel;

            // Example: height 720 gives 20 px per level. Row 10 gives 54.5, so the index is 54
            // with remainder 0.5. The last row gives 19.05, so grey runs from 55 down to about 19.
            int colorChangeIndex = (int) Math.floor(colorChangeFloat);
            float colorChangeRemainder = colorChangeFloat - (float) colorChangeIndex;

            // Number of pixels in this row so far that use the next grey level
            int colorIncreaseThreshold = 0;

            // Iterate over each pixel
            for (int x = 0; x < r.width(); x++)
            {
                // The default color is the grey of the whole change index.
                int colorToUse = colorWithGrey(colorChangeIndex);

                // See if we should instead use the greyscale + 1 color instead.
                // The share of pixels using the next grey level is kept as close as possible to the fractional remainder.
                if (Math.abs((float) (colorIncreaseThreshold + 1) / (float) (x + 1) - colorChangeRemainder) < Math.abs((float) colorIncreaseThreshold / (float) (x + 1) - colorChangeRemainder))
                {
                    // With remainder 0.5, the comparison is strict, so column 0 stays at the index
                    // grey, column 1 gets index + 1, column 2 stays, column 3 gets index + 1, and
                    // so on. Whole-level rows never use index + 1.
                    colorToUse = colorWithGrey(colorChangeIndex + 1);

                    colorIncreaseThreshold++;
                }

                // Set the newly calculated pixel color.
                b.setPixel(x, y, colorToUse);
            }
        }

        // Assign our bitmap to a shader to be draw across our drawable
        RectF rectF = new RectF(0, 0, width, height);
        // REPEAT tiles the narrow strip across the full width. The strip is already full height,
        // so CLAMP only matters beyond the bounds.
        BitmapShader bitmapShader = new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(bitmapShader);
        canvas.drawRect(rectF, paint);

        // Drawn after the gradient so the strip covers its top.
        if (drawActionBarBackground)
        {
            Paint backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(this.actionBarBackgroundColor);
            canvas.drawRect(new RectF(0, 0, width, actionBarHeight + extendedActionBarHeight), backgroundPaint);
        }
    }

    public void setExtendedActionBarHeight(int h)
    {
        this.extendedActionBarHeight = h;
    }

    private int colorWithGrey(int grey)
    {
        // Packs an opaque ARGB grey. The value must stay within 0 to 255 or it spills into the
        // other channels; the gradient only uses about 19 to 55.
        return (255 << 24) + (grey << 16) + (grey << 8) + grey;
    }

    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(ColorFilter cf) { }

    @Override
    public int getOpacity()
    {
        // Reported as opaque because every gradient pixel has alpha 255; setAlpha and
        // setColorFilter are ignored.
        return PixelFormat.OPAQUE;
    }
}
