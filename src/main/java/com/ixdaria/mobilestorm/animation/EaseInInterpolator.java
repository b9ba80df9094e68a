/*
 * Cubes the progress fraction, so 0.5 becomes 0.125 and motion starts slowly.
 */
package com.ixdaria.mobilestorm.animation;

public class EaseInInterpolator implements Interpolator {
    public float getInterpolatedValue(float originalValue) {
        return (float)Math.pow(originalValue, 3);
    }
}
