/*
 * Maps an animation's progress fraction to the property value to write, as
 * PropertyFunctionAnimation uses it.
 */
package com.ixdaria.mobilestorm.animation;

public interface AnimationFunction {
    public float getValue(float percentComplete);
}
