package com.ixdaria.android.input;

/**
 * Implemented by objects that handle touch events, delivered as {@link TouchEvent} instances.
 */
public interface TouchEventHandler {
    /**
     * Provides full information (type, optional MotionEvent parameter(s), and optional numerical
     * parameter(s)) about a touch event.
     *
     * @param touchEvent the touch event to handle
     * @return true if the event was consumed by this object, false to allow the event to
     * continue propagating to other target handlers.
     */
    boolean onTouchEvent(TouchEvent touchEvent);
}
