package com.ixdaria.android.input;

/**
 * An enumerated type for supported touch events.
 */
public enum TouchEventType {
    /**
     * None is the type given by the TouchEvent no-argument constructor.
     */
    None,
    SingleTapConfirmed,
    DoubleTap,
    DoubleTapEvent,
    Down,
    Move,
    ShowPress,
    SingleTapUp,
    Scroll,
    LongPress,
    Fling,
    SwipeUp,
    SwipeDown,
    Up
}
