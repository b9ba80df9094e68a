/*
 * Describes an animation between an explicit start value and end value. Target, property name,
 * length, scheduled start time and interpolator are held by PropertyAnimationDesc. Unlike
 * EndPropertyAnimationDesc, no value needs to be read from the target to begin.
 */
package com.ixdaria.mobilestorm.animation;

public class StartEndPropertyAnimationDesc extends PropertyAnimationDesc {
    private float startValue;
    private float endValue;
    
    public StartEndPropertyAnimationDesc(Object target, String propertyName, float startValue, float endValue, float length, float scheduledStartTime) {
        super(target, propertyName, length, scheduledStartTime);

        this.startValue = startValue;
        this.endValue = endValue;
    }

    public StartEndPropertyAnimationDesc(Object target, String propertyName, float startValue, float endValue, float length, float scheduledStartTime, Interpolator interpolator) {
        super(target, propertyName, length, scheduledStartTime, interpolator);

        this.startValue = startValue;
        this.endValue = endValue;
    }
    
    public float getStartValue() {
        return startValue;
    }
    
    public float getEndValue() {
        return endValue;
    }
}
