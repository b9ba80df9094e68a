/*
 * Renders a player name through span callbacks. getSize measures the covered text with the style's
 * typeface, and draw paints it twice: a stroked pass in the outline color, then a filled pass in
 * the fill color or a vertical gradient, with the same shadow set for both passes. Both methods
 * work on a copy of the layout's paint made by stylePaint, so the style's typeface and stroke
 * settings stay off the shared paint. The gradient shader is kept in fields and reused while the
 * ascent and descent bounds stay the same.
 */
package com.ixdaria.android.view;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.style.ReplacementSpan;

import com.ixdaria.games.state.PlayerNameColor;

/**
 * Draws a player name with a styled outline (fill, stroke, shadow) using span callbacks.
 */
public class PlayerNameColorStyleSpan extends ReplacementSpan {

    private final PlayerNameColor playerNameColor;
    private final int[] fillGradientColors;

    /**
     * Built lazily in draw and stored with the canvas-space bounds it was made for.
     */
    private LinearGradient fillGradientShader;
    private float fillGradientShaderTop;
    private float fillGradientShaderBottom;

    public PlayerNameColorStyleSpan(PlayerNameColor playerNameColor) {
        this.playerNameColor = playerNameColor;
        this.fillGradientColors = PlayerNameColorStyle.getFillGradientColors(playerNameColor);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Measure with a copy of the paint carrying the style's typeface.
        Paint stylePaint = stylePaint(paint);
        // fm can be null when only the width is wanted. Filling it gives the line the styled
        // font's metrics.
        if (fm != null) {
            stylePaint.getFontMetricsInt(fm);
        }
        // The width is rounded because getSize must return an int.
        return Math.round(stylePaint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Never mutate the layout's shared painter: copy it and style the copy.
        Paint stylePaint = stylePaint(paint);
        float textSize = stylePaint.getTextSize();

        stylePaint.setShadowLayer(textSize * PlayerNameColorStyle.ShadowBlurTextSizeFraction, 0f, textSize * PlayerNameColorStyle.ShadowDyTextSizeFraction, PlayerNameColorStyle.ShadowColor);

        stylePaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the glyph edge and the fill pass then covers its inner half.
        // Doubling the width leaves roughly the full getStrokeWidth visible outside the glyph.
        stylePaint.setStrokeWidth(PlayerNameColorStyle.getStrokeWidth(playerNameColor, textSize) * 2f);
        stylePaint.setStrokeJoin(Paint.Join.ROUND);
        stylePaint.setColor(PlayerNameColorStyle.getStrokeColor(playerNameColor));

        canvas.drawText(text, start, end, x, y, stylePaint);

        stylePaint.setStyle(Paint.Style.FILL);
        stylePaint.setColor(PlayerNameColorStyle.getFillColor(playerNameColor));
        // A null gradient leaves a flat fill in the style's fill color.
        if (fillGradientColors != null) {
            // The gradient spans from ascent to descent; the shader is rebuilt only when those bounds change.
            Paint.FontMetrics metrics = stylePaint.getFontMetrics();
            float gradientTop = y + metrics.ascent;
            float gradientBottom = y + metrics.descent;
            // The bounds are in canvas coordinates, so drawing on a different baseline y rebuilds
            // the shader.
            if (fillGradientShader == null || fillGradientShaderTop != gradientTop || fillGradientShaderBottom != gradientBottom) {
                fillGradientShaderTop = gradientTop;
                fillGradientShaderBottom = gradientBottom;
                fillGradientShader = new LinearGradient(0f, gradientTop, 0f, gradientBottom, fillGradientColors, null, Shader.TileMode.CLAMP);
            }
            stylePaint.setShader(fillGradientShader);
        }

        canvas.drawText(text, start, end, x, y, stylePaint);
    }

    private Paint stylePaint(Paint paint) {
        Paint stylePaint = new Paint(paint);
        stylePaint.setTypeface(PlayerNameColorStyle.getTypeface(playerNameColor));
        return stylePaint;
    }
}
