package com.ixdaria.android.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for a player's avatar. With a round background, setBackgroundColor paints a circle
 * filling the view instead of the whole rectangle; the image itself is drawn as usual.
 */
public class AvatarImageView extends ImageView {
    private boolean roundBackground;

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applies to the next setBackgroundColor call.
     */
    public void setRoundBackground(boolean roundBackground) {
        this.roundBackground = roundBackground;
    }

    @Override
    public void setBackgroundColor(int color) {
        if (roundBackground) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            setBackground(circle);
        } else {
            super.setBackgroundColor(color);
        }
    }
}
