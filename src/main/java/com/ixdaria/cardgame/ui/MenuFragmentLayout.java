package com.ixdaria.cardgame.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * When this layout is disabled, touches never reach the menu's child views. They go to this
 * layout's own onTouchEvent instead.
 */
public class MenuFragmentLayout extends FrameLayout {
    public MenuFragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MenuFragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuFragmentLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Intercept the event if the content is not enabled (thus preventing it from being passed down to the children views), otherwise don't intercept
        return !isEnabled();
    }
}
