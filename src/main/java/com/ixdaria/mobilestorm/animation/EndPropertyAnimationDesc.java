/*
 * Describes an animation that takes a property to a fixed end value and carries no start value.
 * The target, property name, length, scheduled start time and interpolator are held by
 * PropertyAnimationDesc. The two constructors differ only in whether the interpolator defaults to
 * linear.
 */
package com.ixdaria.mobilestorm.animation;

public class EndPropertyAnimationDesc extends PropertyAnimationDesc {
    private float endValue;
    
    public EndPropertyAnimationDesc(Object target, String propertyName, float endValue, float length, float scheduledStartTime) {
        super(target, propertyName, length, scheduledStartTime);
        
        this.endValue = endValue;
    }
    
    public EndPropertyAnimationDesc(Object target, String propertyName, float endValue, float length, float scheduledStartTime, Interpolator interpolator) {
        super(target, propertyName, length, scheduledStartTime, interpolator);
        
        this.endValue = endValue;
    }
    
    public float getEndValue() {
        return endValue;
    }
}
