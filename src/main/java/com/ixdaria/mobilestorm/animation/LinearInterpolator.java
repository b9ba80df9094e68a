/*
 * Returns progress unchanged, so values move at a constant rate.
 */
package com.ixdaria.mobilestorm.animation;

public class LinearInterpolator implements Interpolator {
    public float getInterpolatedValue(float originalValue) {
        return originalValue;
    }
}
