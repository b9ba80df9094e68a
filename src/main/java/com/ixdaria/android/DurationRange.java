package com.ixdaria.android;

/**
 * Durations in seconds for the slow, medium and fast game speeds; Durations.gameSpeedRange
 * interpolates between them.
 */
public class DurationRange {
    public final float slow;
    public final float medium;
    public final float fast;

    public DurationRange(float slow, float medium, float fast) {
        this.slow = slow;
        this.medium = medium;
        this.fast = fast;
    }
}
