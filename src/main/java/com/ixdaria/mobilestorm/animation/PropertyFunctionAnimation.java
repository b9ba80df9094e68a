/*
 * Drives a property straight from a function of progress. Each update divides the inherited
 * currentTime by length and passes the result to the AnimationFunction. The returned value goes
 * through the reflected setter. No getter or start and end values are involved, and finish is not
 * overridden here.
 */
package com.ixdaria.mobilestorm.animation;

import com.ixdaria.beans.BeanUtils;

import java.lang.reflect.Method;

public class PropertyFunctionAnimation extends Animation {
    public PropertyFunctionAnimation(Object target, String propertyName, float length, AnimationFunction function) {
        this.target = target;
        this.propertyName = propertyName;
        this.length = length;
        this.function = function;
        
        setterMethod = BeanUtils.getSetterMethod(target, propertyName);
    }

    @Override
    protected void updateInternal(float deltaTime) {
        float percent = currentTime / length;

        float newValue = function.getValue(percent);
        
        BeanUtils.invokeMethod(setterMethod, target, newValue);
    }
    
    private Object target;
    private String propertyName;
    private AnimationFunction function;
    
    private Method setterMethod;
}
