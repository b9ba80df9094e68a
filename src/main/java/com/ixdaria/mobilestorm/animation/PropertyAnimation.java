/*
 * Animates one float property of a target object through reflected getter and setter methods. Each
 * update interpolates between a start value and an end value and writes the result through the
 * setter. NaN marks a value that is not yet known, so the start can be read from the target on the
 * first update. The end can then be derived from a change (start plus change) or a scale (start
 * times scale). finish writes the exact end value before the base class finishes.
 */
package com.ixdaria.mobilestorm.animation;

import com.ixdaria.beans.BeanUtils;

import java.lang.reflect.Method;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyAnimation extends Animation {
    private static final Logger logger = LoggerFactory.getLogger("PropertyAnimation");
    
    /**
     * The change applies to whatever the property holds at the first update, not at construction.
     */
    public static PropertyAnimation animationWithChange(Object target, String propertyName, float change, float length) {
        PropertyAnimation propertyAnimation = new PropertyAnimation(target, propertyName, length);
        propertyAnimation.setChangeValue(change);
        
        return propertyAnimation;
    }
    
    public static PropertyAnimation animationWithScale(Object target, String propertyName, float scale, float length) {
        PropertyAnimation propertyAnimation = new PropertyAnimation(target, propertyName, length);
        propertyAnimation.setScaleValue(scale);
        
        return propertyAnimation;
    }

    /**
     * Animate a specific property value over time.
     */
    public PropertyAnimation(Object target, String propertyName, float startValue, float endValue, float length) {
        this.target = target;
        this.propertyName = propertyName;
        this.startValue = startValue;
        this.endValue = endValue;
        this.length = length;
        
        // Only the setter is looked up, because the start is given; a getter is needed only when
        // startValue is NaN.
        interpolator = Interpolators.LinearInterpolator;
        
        setterMethod = BeanUtils.getSetterMethod(target, propertyName);
    }

    public PropertyAnimation(Object target, String propertyName, float endValue, float length) {
        this.target = target;
        this.propertyName = propertyName;
        this.endValue = endValue;
        this.length = length;
        
        // NaN postpones reading the start until the first update, which uses the getter looked up
        // below.
        startValue = Float.NaN;
        interpolator = Interpolators.LinearInterpolator;
        
        getterMethod = BeanUtils.getGetterMethod(target, propertyName);
        setterMethod = BeanUtils.getSetterMethod(target, propertyName);
    }
    
    public PropertyAnimation(Object target, String propertyName, float length) {
        this.target = target;
        this.propertyName = propertyName;
        this.length = length;
        
        // If neither a change nor a scale is set before the first update, endValue stays NaN and
        // every written value is NaN.
        startValue = Float.NaN;
        endValue = Float.NaN;
        changeValue = Float.NaN;
        scaleValue = Float.NaN;
        interpolator = Interpolators.LinearInterpolator;
        
        getterMethod = BeanUtils.getGetterMethod(target, propertyName);
        setterMethod = BeanUtils.getSetterMethod(target, propertyName);
    }

    @Override
    protected void updateInternal(float deltaTime) {
        if (Float.isNaN(startValue)) {
            // The cast needs the getter to return a Float.
            startValue = (Float)BeanUtils.invokeMethod(getterMethod, target);
        }
        
        // The end is computed only once, so later setChangeValue or setScaleValue calls have no
        // effect. Example: start 10 with change 5 gives 15, and scale 2 gives 20; change wins if
        // both are set.
        if (Float.isNaN(endValue)) {
            // If change, add to original value
            if (!Float.isNaN(changeValue)) {
                endValue = startValue + changeValue;
            }
            // If scale, multiply original value
            else if (!Float.isNaN(scaleValue)) {
                endValue = startValue * scaleValue;
            }
        }
        
        // Linear interpolation between start and end, based on currentTime and the total length of the animation.
        float rawPercent = currentTime / length;
        // Example: inherited currentTime 0.5 with length 2 gives 0.25, so start 10 and end 15
        // write 11.25 under linear interpolation.
        float percent = interpolator.getInterpolatedValue(rawPercent);
        float newValue = startValue + percent * (endValue - startValue);
        
        BeanUtils.invokeMethod(setterMethod, target, newValue);
    }
    
    @Override
    public void finish() {
        // This lands the property exactly on endValue even if the last update fell short of full
        // progress, and it runs before super.finish.
        BeanUtils.invokeMethod(setterMethod, target, endValue);
        
        super.finish();
    }

    public void setChangeValue(float changeValue) {
        this.changeValue = changeValue;
    }
    
    public void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }
    
    public String toLogString() {
        // Locale.US keeps the decimal separator a dot whatever the default locale is.
        return String.format(Locale.US, "PropertyAnimation(%s, %s, %f, %f, %f)", target, propertyName, startValue, endValue, length);
    }
    
    @Override
    public String toString() {
        return String.format("PropertyAnimation(%s, %s)", target, propertyName);
    }
    
    private Object target;
    private String propertyName;

    private float startValue;
    private float endValue;
    private float changeValue;
    private float scaleValue;
    
    private Method getterMethod;
    private Method setterMethod;
}
