/*
 * Takes the cube root, so 0.125 becomes 0.5; negative input gives NaN.
 */
package com.ixdaria.mobilestorm.animation;

public class EaseOutInterpolator implements Interpolator {
    public float getInterpolatedValue(float originalValue) {
        return (float)Math.pow(originalValue, 1/3.0f);
    }
}
