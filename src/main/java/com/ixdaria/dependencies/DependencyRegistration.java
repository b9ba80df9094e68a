package com.ixdaria.dependencies;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Pairs a weakly held observer with the setter used to inject into it.
 */
public class DependencyRegistration {
    // Pretty much all of these can be null.
    private WeakReference<Object> referenceToTarget;
    private Method setterMethod;
    private String propertyName;

    public Object getTarget() {
        if (referenceToTarget == null) {
            return null;
        }

        return referenceToTarget.get();
    }

    /**
     * Store a weak reference to the object.
     * @param target The observer target
     */
    public void setTarget(Object target) {
        // Passing null stores a reference to nothing, so getTarget returns null and the
        // registration is pruned.
        this.referenceToTarget = new WeakReference<Object>(target);
    }

    public Method getSetterMethod() {
        return setterMethod;
    }

    public void setSetterMethod(Method setterMethod) {
        this.setterMethod = setterMethod;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }
}
