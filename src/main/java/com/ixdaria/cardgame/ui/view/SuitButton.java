/*
 * Image button that shows a suit icon on a white game-button background chosen by size, with a
 * separate highlighted image for the pressed state. The size defaults to Medium, can be set by the
 * gameButtonSize XML attribute or by setSize, and each change rebuilds the background. Disabling
 * the button greys its background with a colour filter. setSuit draws a 24dp suit icon through
 * SuitSpan, red for hearts and diamonds and black for the other suits.
 */
package com.ixdaria.cardgame.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.R;
import com.ixdaria.cardgame.Suit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SuitButton extends AppCompatImageButton {

    /**
     * Maps the drawable names built in setup to their resource ids; only these six names can be
     * resolved.
     */
    private static final Map<String, Integer> ResourceIdsByName = new HashMap<String, Integer>() {{
        put("white_game_button_highlighted", R.drawable.white_game_button_highlighted);
        put("white_game_button_large_highlighted", R.drawable.white_game_button_large_highlighted);
        put("white_game_button_large", R.drawable.white_game_button_large);
        put("white_game_button_small_highlighted", R.drawable.white_game_button_small_highlighted);
        put("white_game_button_small", R.drawable.white_game_button_small);
        put("white_game_button", R.drawable.white_game_button);
    }};

    private Context context;
    private Resources resources;
    private GameButtonSize size;

    public SuitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.resources = context.getResources();
        // Medium is the default until readAttrs finds a size attribute.
        this.size = GameButtonSize.Medium;

        readAttrs(context, attrs);
        setup();
    }

    public SuitButton(Context context) {
        super(context);
        this.context = context;
        this.resources = context.getResources();
        this.size = GameButtonSize.Medium;

        setup();
    }

    protected void readAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GameButton, 0, 0);

        final String sizeText = a.getString(R.styleable.GameButton_gameButtonSize);

        if (sizeText != null) {
            // valueOf needs the exact enum constant name, case included; any other text throws
            // IllegalArgumentException.
            this.size = GameButtonSize.valueOf(sizeText);
        }

        // Recycling returns the TypedArray once the size has been read.
        a.recycle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            // Clearing the filter restores the drawable's own colours.
            getBackground().setColorFilter(null);
        } else {
            // Multiplying by Color.GRAY (0x88 per channel) scales each colour channel to about
            // 53%, so white becomes mid-grey.
            getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
    }

    private void setup() {
        String sizeName = this.size.toString().toLowerCase(Locale.US);
        // A size whose lowercased name is medium adds no suffix and gives "white_game_button"; one
        // that lowercases to large gives "white_game_button_large" and
        // "white_game_button_large_highlighted". Locale.US keeps the lowercasing the same in every
        // device locale.
        String sizeSuffix = sizeName.equals("medium") ? "" : String.format("_%s", sizeName);

        String suffix = "white";

        String drawableName = String.format("%s_game_button%s", suffix, sizeSuffix);
        String hilitedName = String.format("%s_highlighted", drawableName);
        // The map values are auto-unboxed, so a name with no map entry gives null and throws
        // NullPointerException here.
        int drawableId = ResourceIdsByName.get(drawableName);
        int hilitedId = ResourceIdsByName.get(hilitedName);

        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first state that matches, and the empty state array matches
        // everything, so the pressed entry must be added first.
        background.addState(new int[] { android.R.attr.state_pressed}, resources.getDrawable(hilitedId));
        background.addState(new int[0], resources.getDrawable(drawableId));

        setBackground(background);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Adds 8dp of vertical padding around the fitted icon.
        setPadding(0, (int) AndroidUtils.convertDpToPixel(8), 0, (int) AndroidUtils.convertDpToPixel(8));
    }

    public GameButtonSize getSize() {
        return this.size;
    }

    public void setSize(GameButtonSize size) {
        this.size = size;

        // Rebuilds the background drawables so they match the new size.
        setup();
    }

    public void setSuit(Suit suit) {
        int iconSize = (int) AndroidUtils.convertDpToPixel(24);
        // Hearts and Diamonds draw in red; every other suit draws in black.
        int color = suit == Suit.Hearts || suit == Suit.Diamonds ? Color.RED : Color.BLACK;
        setImageDrawable(SuitSpan.createSuitDrawable(context, suit, iconSize, color));
    }
}
