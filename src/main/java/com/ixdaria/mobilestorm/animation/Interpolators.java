/*
 * Shared stateless interpolator instances; LinearInterpolator is the default used by
 * PropertyAnimation and PropertyAnimationDesc.
 */
package com.ixdaria.mobilestorm.animation;

public class Interpolators {
    public static final LinearInterpolator LinearInterpolator = new LinearInterpolator();
    public static final EaseInInterpolator EaseInInterpolator = new EaseInInterpolator();
    public static final EaseOutInterpolator EaseOutInterpolator = new EaseOutInterpolator();
    public static final EaseInEaseOutInterpolator EaseInEaseOutInterpolator = new EaseInEaseOutInterpolator();
}
