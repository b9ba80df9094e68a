/*
 * An immutable description of a property animation: the target object, the property name, the
 * length, a scheduled start time and an interpolator. A subclass adds either an end value or both
 * a start value and an end value. The interpolator is linear unless the five-argument constructor
 * supplies one.
 */
package com.ixdaria.mobilestorm.animation;

public abstract class PropertyAnimationDesc {
    private Object target;
    private Interpolator interpolator;
    private String propertyName;
    private float length;
    private float scheduledStartTime;
    
    public PropertyAnimationDesc(Object target, String propertyName, float length, float scheduledStartTime) {
        this.target = target;
        this.interpolator = Interpolators.LinearInterpolator;

        this.propertyName = propertyName;
        this.length = length;
        this.scheduledStartTime = scheduledStartTime;
    }

    public PropertyAnimationDesc(Object target, String propertyName, float length, float scheduledStartTime, Interpolator interpolator) {
        this.target = target;
        this.interpolator = interpolator;

        this.propertyName = propertyName;
        this.length = length;
        this.scheduledStartTime = scheduledStartTime;
    }
    
    public Object getTarget() {
        return target;
    }
    
    public Interpolator getInterpolator() {
        return interpolator;
    }
    
    public String getPropertyName() {
        return propertyName;
    }
    
    public float getLength() {
        return length;
    }

    public float getScheduledStartTime() {
        return scheduledStartTime;
    }
}
