/*
 * Reshapes a linear progress fraction into an eased fraction for property animations.
 */
package com.ixdaria.mobilestorm.animation;

public interface Interpolator {
    public float getInterpolatedValue(float originalValue);
}
