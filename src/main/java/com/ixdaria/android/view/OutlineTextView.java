package com.ixdaria.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixdaria.android.R;

/**
 * TextView that draws its text in strokeColor with a stroke and optional glow, then draws the
 * normal text on top, filled with the text color or, if set, a vertical gradient.
 */
public class OutlineTextView extends TextView {
    private TextPaint strokePaint;
    private int strokeColor;
    private float strokeWidth;
    private float shadowRadius;
    private int shadowColor;
    private int[] fillGradientColors;

    public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttrs(context, attrs);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttrs(context, attrs);
    }

    public OutlineTextView(Context context) {
        super(context);
    }

    /**
     * Absent attributes give 0: a transparent, zero-width stroke and no shadow. The shadow radius
     * is capped at 25 px.
     */
    private void readAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OutlineTextView, 0, 0);
        strokeColor = a.getColor(R.styleable.OutlineTextView_strokeColor, 0);
        strokeWidth = a.getDimensionPixelOffset(R.styleable.OutlineTextView_strokeWidth, 0);
        shadowColor = a.getColor(R.styleable.OutlineTextView_shadowColor, 0);
        shadowRadius = Math.min(a.getDimension(R.styleable.OutlineTextView_shadowRadius, 0.0f), 25.0f);
        a.recycle();
    }

    /**
     * Setters do not invalidate; a new value shows at the next redraw.
     */
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * Colors spread evenly from the top (ascent) to the bottom (descent) of the text, used instead
     * of the text color; null goes back to the text color.
     */
    public void setFillGradientColors(int[] fillGradientColors) {
        this.fillGradientColors = fillGradientColors;
        if (fillGradientColors == null) {
            getPaint().setShader(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One paint is created and reused. Every property it uses is set again on each draw.
        if (strokePaint == null) {
            strokePaint = new TextPaint();
        }

        // Draw the outline behind the regular text
        String display = getText().toString();
        strokePaint.setTextSize(getTextSize());
        strokePaint.setTypeface(getTypeface());
        strokePaint.setFlags(getPaintFlags());
        strokePaint.setShadowLayer(shadowRadius, 0.0f, 0.0f, shadowColor);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);
        // Centered by measured width regardless of gravity or padding. For example, width 200 and
        // text 120 give x = 40.
        float xpos = (getWidth() - strokePaint.measureText(display)) / 2.0f;
        // getBaseline puts the outline at the same height as the text drawn by super.
        float ypos = getBaseline();
        canvas.drawText(display, xpos, ypos, strokePaint);

        // Rebuilt on each draw, since the baseline and text size may have changed.
        if (fillGradientColors != null) {
            Paint.FontMetrics metrics = getPaint().getFontMetrics();
            getPaint().setShader(new LinearGradient(0f, ypos + metrics.ascent, 0f, ypos + metrics.descent, fillGradientColors, null, Shader.TileMode.CLAMP));
        }

        // Must come after the outline so the normal text sits on top of it.
        super.onDraw(canvas);
    }
}
