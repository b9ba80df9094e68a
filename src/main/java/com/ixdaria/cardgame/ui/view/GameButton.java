/*
 * A Button whose background drawables, text colors, shadow and text appearance all follow from a
 * style (Blue, Black, White) and a size (Small, Medium, Large). Both constructors start from
 * Blue/Medium, and the XML constructor first lets layout attributes override them. setup then
 * builds a drawable resource name from the pair, looks it up in a static name-to-id map, and
 * installs a pressed/normal background. setStyle and setSize re-run setup so a change shows at
 * once. setEnabled tints the current background gray while the button is disabled.
 */
package com.ixdaria.cardgame.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GameButton extends Button {
    /**
     * Keys follow the pattern "<style>_game_button[_<size>][_highlighted]", and Medium carries no
     * size suffix. setup builds keys the same way. If a built key is absent, get returns null and
     * unboxing it into an int throws NullPointerException.
     */
    private static final Map<String, Integer> ResourceIdsByName = new HashMap<String, Integer>()
    {{
        put("black_game_button_highlighted", R.drawable.black_game_button_highlighted);
        put("black_game_button_large_highlighted", R.drawable.black_game_button_large_highlighted);
        put("black_game_button_large", R.drawable.black_game_button_large);
        put("black_game_button_small_highlighted", R.drawable.black_game_button_small_highlighted);
        put("black_game_button_small", R.drawable.black_game_button_small);
        put("black_game_button", R.drawable.black_game_button);

        put("blue_game_button_highlighted", R.drawable.blue_game_button_highlighted);
        put("blue_game_button_large_highlighted", R.drawable.blue_game_button_large_highlighted);
        put("blue_game_button_large", R.drawable.blue_game_button_large);
        put("blue_game_button_small_highlighted", R.drawable.blue_game_button_small_highlighted);
        put("blue_game_button_small", R.drawable.blue_game_button_small);
        put("blue_game_button", R.drawable.blue_game_button);

        put("white_game_button_highlighted", R.drawable.white_game_button_highlighted);
        put("white_game_button_large_highlighted", R.drawable.white_game_button_large_highlighted);
        put("white_game_button_large", R.drawable.white_game_button_large);
        put("white_game_button_small_highlighted", R.drawable.white_game_button_small_highlighted);
        put("white_game_button_small", R.drawable.white_game_button_small);
        put("white_game_button", R.drawable.white_game_button);
    }};

    private Context context;
    private Resources resources;
    private GameButtonStyle style;
    private GameButtonSize size;

    /**
     * Defaults are assigned before readAttrs, so any attribute left out of the layout keeps Blue
     * or Medium.
     */
    public GameButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.resources = context.getResources();
        this.style = GameButtonStyle.Blue;
        this.size = GameButtonSize.Medium;

        readAttrs(context, attrs);

        setup();
    }

    public GameButton(final Context context) {
        super(context);

        this.context = context;
        this.resources = context.getResources();
        this.style = GameButtonStyle.Blue;
        this.size = GameButtonSize.Medium;

        setup();
    }

    /**
     * An attribute string must match an enum constant exactly, such as "Black" or "Large".
     * Otherwise valueOf throws IllegalArgumentException. The TypedArray is recycled once both
     * values have been read.
     */
    protected void readAttrs(final Context context, final AttributeSet attrs) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.GameButton, 0, 0);

        String styleString = styledAttributes.getString(R.styleable.GameButton_gameButtonStyle);
        if (styleString != null) {
            style = GameButtonStyle.valueOf(styleString);
        }

        String sizeString = styledAttributes.getString(R.styleable.GameButton_gameButtonSize);
        if (sizeString != null) {
            size = GameButtonSize.valueOf(sizeString);
        }

        styledAttributes.recycle();
    }

    /**
     * A gray MULTIPLY filter darkens every channel of the background drawable. Clearing the filter
     * with null restores the drawable's own colors.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            getBackground().setColorFilter(null);
        } else {
            getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * For example, White/Large gives "white_game_button_large" and
     * "white_game_button_large_highlighted", while Blue/Medium gives "blue_game_button" and
     * "blue_game_button_highlighted".
     */
    private void setup() {
        setIncludeFontPadding(false);

        final String styleString = style.toString().toLowerCase(Locale.US);
        final String sizeString = size.toString().toLowerCase(Locale.US);
        final String buttonResourceName = String.format("%s_game_button%s",
                                                        styleString,
                                                        sizeString.equals("medium") ? "" : String.format("_%s", sizeString));
        final String highlightedResourceName = String.format("%s_highlighted", buttonResourceName);

        final int buttonResourceId = ResourceIdsByName.get(buttonResourceName);
        final int highlightedResourceId = ResourceIdsByName.get(highlightedResourceName);

        // White text and gray disabled text are the defaults. Only the White style overrides them,
        // using dark text, a white shadow and a dark gray disabled color so the text stays
        // readable on a light background.
        int textColor = Color.WHITE;
        int disabledTextColor = Color.GRAY;
        int shadowColor;
        switch (style) {
            case Blue:
                shadowColor = AndroidUtils.colorFromNormalizedArgb(1, .1, .3, .5);
                break;
            case Black:
                shadowColor = AndroidUtils.colorFromNormalizedArgb(1, .07, .07, .07);
                break;
            case White:
                textColor = AndroidUtils.colorFromNormalizedArgb(1, .3, .3, .3);
                shadowColor = AndroidUtils.colorFromNormalizedArgb(1, 1, 1, 1);
                disabledTextColor = Color.DKGRAY;
                break;
            default:
                disabledTextColor = Color.BLACK;
                shadowColor = Color.BLACK;
                break;
        }

        // ColorStateList uses the first state set that matches. The disabled set (negated
        // state_enabled) must come before the empty set, because the empty set matches every
        // state.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] { }
        };
        int[] colors = new int[] {
                disabledTextColor,
                textColor
        };
        ColorStateList textColorStateList = new ColorStateList(states, colors);
        setTextColor(textColorStateList);

        // Each shadow has radius 1, x offset 0 and a y offset of 1, or 2 for Large.
        // setTextAppearance runs after the color list, so any text color or shadow defined in
        // those styles takes effect over the values set here.
        switch (size) {
            case Small:
                setShadowLayer(1, 0, 1, shadowColor);
                setTextAppearance(context, R.style.SmallGameButtonTextAStarTheme);
                break;
            case Medium:
                setShadowLayer(1, 0, 1, shadowColor);
                setTextAppearance(context, R.style.MediumGameButtonTextAStarTheme);
                break;
            case Large:
                setShadowLayer(1, 0, 2, shadowColor);
                setTextAppearance(context, R.style.LargeGameButtonTextAStarTheme);
                break;
        }

        // The pressed state is added first because StateListDrawable picks the first match and the
        // empty state set matches everything.
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[] {android.R.attr.state_pressed}, resources.getDrawable(highlightedResourceId));
        d.addState(new int[] {}, resources.getDrawable(buttonResourceId));

        // Setting a background replaces the view's padding with the drawable's padding. The
        // horizontal padding is therefore saved first and restored afterwards, with the vertical
        // padding forced to zero.
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();

        setBackground(d);
        // Labels stay on one line and are cut with an ellipsis at the end.
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);

        setPadding(paddingLeft, 0, paddingRight, 0);
    }

    public GameButtonStyle getStyle() {
        return style;
    }

    /**
     * Re-running setup rebuilds the background and text styling right away. setSize below works
     * the same way.
     */
    public void setStyle(final GameButtonStyle style) {
        this.style = style;

        setup();
    }

    public GameButtonSize getSize() {
        return size;
    }

    public void setSize(final GameButtonSize size) {
        this.size = size;

        setup();
    }
}
