/*
 * Smoothstep easing 3x² − 2x³: 0.25 maps to 0.15625, 0.5 stays 0.5.
 */
package com.ixdaria.mobilestorm.animation;

public class EaseInEaseOutInterpolator implements Interpolator {
    public float getInterpolatedValue(float originalValue) {
        return (originalValue * originalValue) * (3 - 2 * originalValue);
    }
}
