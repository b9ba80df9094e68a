package com.ixdaria.android;

/**
 * The three phases of a message animation, in seconds: sliding or fading in, staying, and going
 * out again.
 */
public class EnterHoldExitAnimationDurations {
    public final float enter;
    public final float hold;
    public final float exit;

    public EnterHoldExitAnimationDurations(float enter, float hold, float exit) {
        this.enter = enter;
        this.hold = hold;
        this.exit = exit;
    }
}
