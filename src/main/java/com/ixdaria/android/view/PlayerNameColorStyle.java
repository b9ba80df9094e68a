package com.ixdaria.android.view;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.R;
import com.ixdaria.games.state.PlayerNameColor;

/**
 * Centralizes how {@link PlayerNameColor} maps to typography/draw properties on an
 * {@link OutlineTextView}.
 */
public class PlayerNameColorStyle {

    // Stroke width ramp between 16dp (min) and 40dp (max) text sizes.
    public static final float StrokeRampMinTextSizeDp = 16f;
    /**
     * Below 16dp text the outline uses the min fraction and above 40dp the max fraction; sizes in
     * between are interpolated linearly.
     */
    public static final float StrokeRampMaxTextSizeDp = 40f;

    // Stroke width as a fraction of the text size, with small text getting a thinner outline.
    public static final float MinStrokeWidthTextSizeFraction = 0.050f;
    public static final float MaxStrokeWidthTextSizeFraction = 0.0625f;

    // Obsidian's stroke is scaled down relative to the other styles.
    public static final float ObsidianStrokeWidthScale = 0.8f;

    // Shadow blur radius and vertical offset as fractions of the text size.
    public static final float ShadowBlurTextSizeFraction = 0.05f;
    public static final float ShadowDyTextSizeFraction = 0.025f;

    /**
     * Black at alpha 115 of 255, about 45% opacity.
     */
    public static final int ShadowColor = Color.argb(115, 0, 0, 0);

    // applyToTextViewWithFlatDefault caches the default look per TextView so it can restore it.
    private static final int kFlatStateTag = R.id.player_name_color_style_flat_state;

    /**
     * The view's look before any player style was applied to it, stored in a view tag so Default
     * can put it back.
     */
    private static class FlatState {
        Typeface typeface;
        int textColor;
        float shadowRadius;
        float shadowDx;
        float shadowDy;
        int shadowColor;
    }

    /**
     * Obsidian uses the black-weight sans-serif face and every other style uses default bold.
     * Measurement and drawing both go through here, so they always agree on the face.
     */
    public static Typeface getTypeface(PlayerNameColor style) {
        if (style == PlayerNameColor.Obsidian) {
            return Typeface.create("sans-serif-black", Typeface.NORMAL);
        }
        return Typeface.DEFAULT_BOLD;
    }

    public static int getFillColor(PlayerNameColor style) {
        return style.getFillColor();
    }

    public static int getStrokeColor(PlayerNameColor style) {
        return style.getOutlineColor();
    }

    public static int[] getFillGradientColors(PlayerNameColor style) {
        return style.getFillGradientColors();
    }

    /**
     * Returns the outline width in pixels for a text size in pixels.
     */
    public static float getStrokeWidth(PlayerNameColor style, float textSize) {
        // Small text gets a thinner outline; larger text gets a thicker one, with linear interpolation in between.
        float minTextSize = AndroidUtils.dpToPx(StrokeRampMinTextSizeDp);
        float maxTextSize = AndroidUtils.dpToPx(StrokeRampMaxTextSizeDp);
        // Worked example, assuming 2 px per dp: the ramp runs from 32px to 80px. 56px text gives
        // fraction 0.5 and a stroke of 56 * 0.05625 = 3.15px, or 2.52px for Obsidian. The divisor
        // is never zero because the two ramp constants differ.
        float fraction = (textSize - minTextSize) / (maxTextSize - minTextSize);
        fraction = Math.max(0f, Math.min(1f, fraction));
        float strokeWidth = textSize * (MinStrokeWidthTextSizeFraction + fraction * (MaxStrokeWidthTextSizeFraction - MinStrokeWidthTextSizeFraction));
        return style == PlayerNameColor.Obsidian ? strokeWidth * ObsidianStrokeWidthScale : strokeWidth;
    }

    public static void applyToTextView(OutlineTextView textView, PlayerNameColor style) {
        // Stroke width and shadow are derived from the view's current text size.
        float textSize = textView.getTextSize();

        textView.setTypeface(getTypeface(style));
        textView.setTextColor(getFillColor(style));
        textView.setFillGradientColors(getFillGradientColors(style));
        textView.setStrokeColor(getStrokeColor(style));
        // The width is fixed from the size read above, so call again after the text size changes.
        textView.setStrokeWidth(getStrokeWidth(style, textSize));
        textView.setShadowLayer(textSize * ShadowBlurTextSizeFraction, 0f, textSize * ShadowDyTextSizeFraction, ShadowColor);
    }

    public static void applyToTextViewWithFlatDefault(OutlineTextView textView, PlayerNameColor style) {
        // This tag key is only ever set by this method, and always to a FlatState.
        FlatState flatState = (FlatState)textView.getTag(kFlatStateTag);
        // The flat look is captured on the first call only. Later calls with other styles
        // therefore do not overwrite it, and Default always returns to that first look. The first
        // call must happen while the view still shows its plain look.
        if (flatState == null) {
            flatState = new FlatState();
            flatState.typeface = textView.getTypeface();
            flatState.textColor = textView.getCurrentTextColor();
            flatState.shadowRadius = textView.getShadowRadius();
            flatState.shadowDx = textView.getShadowDx();
            flatState.shadowDy = textView.getShadowDy();
            flatState.shadowColor = textView.getShadowColor();
            textView.setTag(kFlatStateTag, flatState);
        }

        if (style == PlayerNameColor.Default) {
            // Default restores the cached flat look with no outline or gradient.
            textView.setTypeface(flatState.typeface);
            textView.setTextColor(flatState.textColor);
            // A stroke width of 0 with a transparent stroke color turns the outline off.
            textView.setFillGradientColors(null);
            textView.setStrokeColor(Color.TRANSPARENT);
            textView.setStrokeWidth(0f);
            textView.setShadowLayer(flatState.shadowRadius, flatState.shadowDx, flatState.shadowDy, flatState.shadowColor);
        } else {
            applyToTextView(textView, style);
        }
    }

    // Sets a player name on a TextView, picking a fitting auto-size text size when configured,
    // ellipsizing it to the available width and rendering the style through spans.
    public static void setSpannedNameText(final TextView textView, final CharSequence name, final PlayerNameColor playerNameColor) {
        // The space inside the horizontal padding is all the name may occupy.
        int availableWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();

        // getWidth() is 0 before the first layout pass.
        if (availableWidth <= 0) {
            // Width is not known until the view is laid out; redo the sizing once it is.
            textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The listener stays registered until a pass yields a non-zero width, then
                    // removes itself before redoing the fit. If the padding takes up the whole
                    // width, the retry registers a new listener again.
                    if (right - left > 0) {
                        textView.removeOnLayoutChangeListener(this);
                        setSpannedNameText(textView, name, playerNameColor);
                    }
                }
            });

            // Until layout supplies a width, show the full name without fitting.
            Spannable spannable = new SpannableString(name);
            spannable.setSpan(new PlayerNameColorStyleSpan(playerNameColor), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
            return;
        }

        // Measure on a copy so the TextView's own paint keeps its typeface and size.
        TextPaint fitTextPaint = new TextPaint(textView.getPaint());
        fitTextPaint.setTypeface(getTypeface(playerNameColor));

        int derivedTextSize = 0;
        // Only uniform auto-size chooses a size here. Otherwise derivedTextSize stays 0 and the
        // paint keeps the view's current size.
        if (TextViewCompat.getAutoSizeTextType(textView) == TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM) {
            // Sizes are in pixels. Index 0 is treated as the smallest, so the loop scans from the
            // end to try the largest first.
            int[] autoSizeTextAvailableSizes = TextViewCompat.getAutoSizeTextAvailableSizes(textView);
            if (autoSizeTextAvailableSizes.length > 0) {
                // Derive the largest configured size at which the whole name already fits; fall back to the smallest.
                derivedTextSize = autoSizeTextAvailableSizes[0];
                for (int i = autoSizeTextAvailableSizes.length - 1; i >= 0; --i) {
                    fitTextPaint.setTextSize(autoSizeTextAvailableSizes[i]);
                    if (fitTextPaint.measureText(name, 0, name.length()) <= availableWidth) {
                        derivedTextSize = autoSizeTextAvailableSizes[i];
                        break;
                    }
                }
                fitTextPaint.setTextSize(derivedTextSize);
            }
        }

        // Ellipsizing uses the derived size and style typeface. A name that fits is returned
        // unchanged.
        CharSequence fittedName = TextUtils.ellipsize(name, fitTextPaint, availableWidth, TextUtils.TruncateAt.END);

        Spannable spannable = new SpannableString(fittedName);
        // AbsoluteSizeSpan takes pixels, the same unit the sizes were measured in.
        if (derivedTextSize > 0) {
            // Pin the text to the derived size.
            spannable.setSpan(new AbsoluteSizeSpan(derivedTextSize), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The style span renders typeface, outline, gradient/fill, and shadow.
        spannable.setSpan(new PlayerNameColorStyleSpan(playerNameColor), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannable);
    }
}
