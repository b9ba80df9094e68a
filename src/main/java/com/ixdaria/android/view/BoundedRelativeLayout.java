/*
 * Caps the size a RelativeLayout is offered while measuring. When a positive maximum width or
 * height is set and the parent proposes more, the measure spec is shrunk to that maximum before
 * normal RelativeLayout measuring runs. Zero means no limit, and the setters only store the value
 * for the next measure pass.
 */
package com.ixdaria.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixdaria.android.R;

public class BoundedRelativeLayout extends RelativeLayout {
    private int maxWidth;
    private int maxHeight;

    public BoundedRelativeLayout(Context context) {
        super(context);
    }

    public BoundedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttrs(context, attrs);
    }

    public BoundedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttrs(context, attrs);
    }

    protected void readAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedRelativeLayout, 0, 0);
        // The field's current value, zero, is the default, so an absent attribute leaves that side
        // unbounded; the float dimension is truncated to whole pixels.
        maxWidth = (int)a.getDimension(R.styleable.BoundedRelativeLayout_maxWidth, maxWidth);
        maxHeight = (int)a.getDimension(R.styleable.BoundedRelativeLayout_maxHeight, maxHeight);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposedW = MeasureSpec.getSize(widthMeasureSpec);
        // The mode is kept: an EXACTLY 500 spec with maxWidth 300 becomes EXACTLY 300, and a
        // proposed size of 0 is left alone.
        if (maxWidth > 0 && maxWidth < proposedW) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
        }

        int proposedH = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight > 0 && maxHeight < proposedH) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, mode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
