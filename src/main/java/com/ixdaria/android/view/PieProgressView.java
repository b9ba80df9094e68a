/*
 * Draws a filled pie wedge across its whole bounds, sized by a progress fraction and painted in a
 * settable color; both setters trigger a redraw.
 */
package com.ixdaria.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PieProgressView extends View {
    private float progress;
    private int pieColor = 0xff000000;
    private RectF pieRect;

    public PieProgressView(Context context) {
        super(context);
    }

    public PieProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The oval spans the full view, so a non-square view draws an elliptical pie.
        pieRect = new RectF(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint vPaint = new Paint();
        vPaint.setColor(pieColor);
        vPaint.setAntiAlias(true);
        vPaint.setStyle(Paint.Style.FILL);
        // Starts at -90 degrees, the top, and sweeps clockwise by progress*360; progress 0.25
        // gives a 90-degree quarter from 12 to 3 o'clock.
        canvas.drawArc(pieRect, -90, progress * 360, true, vPaint);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setPieColor(int pieColor) {
        this.pieColor = pieColor;
        invalidate();
    }
}
