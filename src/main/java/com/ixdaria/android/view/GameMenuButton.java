/*
 * Builds a game menu button whose look is chosen by one arrow flag. setup derives three drawable
 * names from the flag, resolves them through a static name-to-id table, and applies text colors,
 * shadow, text style and a pressed/normal background. A click swaps in the active image and a
 * different shadow, runs the caller's listener, then a second later calls setup again to restore
 * the normal look. Disabling tints the current background gray.
 */
package com.ixdaria.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.R;

import java.util.HashMap;
import java.util.Map;

public class GameMenuButton extends Button {
    private Context context;
    private Resources resources;

    /**
     * Holds every name setup can build, plain or with the arrow suffix, each with highlighted and
     * active variants; a name missing here would make the int unboxing in setup throw.
     */
    private static final Map<String, Integer> ResourceIdsByName = new HashMap<String, Integer>() {{
        put("game_menu_button", R.drawable.game_menu_button);
        put("game_menu_button_highlighted", R.drawable.game_menu_button_highlighted);
        put("game_menu_button_active", R.drawable.game_menu_button_active);

        put("game_menu_button_arrow", R.drawable.game_menu_button_arrow);
        put("game_menu_button_arrow_highlighted", R.drawable.game_menu_button_arrow_highlighted);
        put("game_menu_button_arrow_active", R.drawable.game_menu_button_arrow_active);
    }};

    /**
     * Read from the hasArrow attribute with a default of true; changing it through setArrow
     * rebuilds the whole look.
     */
    private boolean arrow = true;
    private int activeImageResourceId;

    public GameMenuButton(Context context) {
        super(context);
        this.context = context;
        resources = context.getResources();
        setup();
    }

    public GameMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resources = context.getResources();
        readAttrs(context, attrs);
        setup();
    }

    protected void readAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GameMenuButton);
        arrow = a.getBoolean(R.styleable.GameMenuButton_hasArrow, true);
        a.recycle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            getBackground().setColorFilter(null);
        } else {
            getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
    }

    private void setup() {
        setIncludeFontPadding(false);

        String arrowText = arrow ? "_arrow" : "";
        // With arrow true the names are game_menu_button_arrow, game_menu_button_arrow_highlighted
        // and game_menu_button_arrow_active; with false the _arrow part is dropped.
        String nameOfImageResource = String.format("game_menu_button%s", arrowText);
        String nameOfHighlightedImageResource = String.format("%s_highlighted", nameOfImageResource);
        String nameOfActiveImageResource = String.format("%s_active", nameOfImageResource);

        Map<String, Integer> resourceIds = GameMenuButton.ResourceIdsByName;
        int imageResourceId = resourceIds.get(nameOfImageResource);
        int highlightedImageResourceId = resourceIds.get(nameOfHighlightedImageResource);
        activeImageResourceId = resourceIds.get(nameOfActiveImageResource);

        int white = Color.WHITE;
        int semitransparentWhite = AndroidUtils.colorFromNormalizedArgb(0.5, 1.0, 1.0, 1.0);
        int semitransparentDarkGray = AndroidUtils.colorFromNormalizedArgb(1.0, 0.07, 0.07, 0.07);
        int[] colors = {semitransparentWhite, white};

        // A ColorStateList uses the first state set that matches, so the not-enabled entry must
        // come before the empty set, which matches everything; disabled text gets the
        // semi-transparent white and enabled text plain white.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] {}
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        setTextColor(colorStateList);
        setShadowLayer(2.0f, 0.0f, 2.0f, semitransparentDarkGray);
        setTextAppearance(context, R.style.GameMenuButtonTextAStarTheme);

        StateListDrawable stateDrawable = new StateListDrawable();
        // The pressed entry is added first for the same reason: the empty state set would
        // otherwise match every state.
        stateDrawable.addState(new int[] {android.R.attr.state_pressed}, resources.getDrawable(highlightedImageResourceId));
        stateDrawable.addState(new int[] {}, resources.getDrawable(imageResourceId));
        // Setting a background can replace the padding with the drawable's own padding, so left
        // and right padding are saved and restored while top and bottom are forced to zero.
        int saveLeftPadding = getPaddingLeft();
        int saveRightPadding = getPaddingRight();
        setBackground(stateDrawable);
        setPadding(saveLeftPadding, 0, saveRightPadding, 0);
    }

    public boolean getArrow() {
        return arrow;
    }

    public void setArrow(boolean arrow) {
        if (this.arrow != arrow) {
            this.arrow = arrow;
            setup();
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        OnClickListener onClickListener = l;

        // The caller's listener is wrapped, so even a null listener still gets click feedback;
        // each call replaces the previous wrapper.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the active image briefly, then restore the normal look
                setBackground(context.getResources().getDrawable(activeImageResourceId));
                setShadowLayer(2.0f, 0.0f, 2.0f, AndroidUtils.colorFromNormalizedArgb(1.0, 0.1, 0.3, 0.5));
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }

                // Posted to the main looper, so setup runs on the UI thread after 1000 ms; each
                // click posts its own restore.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setup();
                    }
                }, 1000);
            }
        });
    }
}
