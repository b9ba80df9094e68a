package com.ixdaria.dependencies;

import com.ixdaria.beans.BeanUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static, process-wide registry. All public methods synchronize on the class, so setters invoked
 * during injection run while that lock is held.
 */
public final class DependencyInjector {
    private static Map<String,Object> registeredObjects = new HashMap<String,Object>();

    /** Lists of DependencyRegistration objects, indexed by the global ID */
    private static Map<String,List<DependencyRegistration>> observersByGlobalId = new HashMap<String,List<DependencyRegistration>>();

    private DependencyInjector() {
    }

    /**
     * Retrieves the object that was registered under the given global ID.
     * @param globalId  The global ID to retrieve
     * @return The object that was registered with that global ID, or null if there was no object
     */
    public static synchronized <T> T getObjectWithGlobalId(String globalId) {
        // Unchecked cast: a mismatched T surfaces as ClassCastException at the caller's
        // assignment, not here.
        return (T)registeredObjects.get(globalId);
    }

    /**
     * Retrieves the object that was registered by its class name.
     * @param clazz The class of the object
     * @return The object that was registered with that class name, if any
     */
    public static synchronized <T> T getObjectWithClass(Class<?> clazz) {
        // Looks up by simple name only, so same-named classes in different packages share one ID.
        return (T)registeredObjects.get(clazz.getSimpleName());
    }

    /**
     * Registers the specified object, using its class name as the global ID
     * @param object The object to register
     */
    public static synchronized void registerObject(Object object) {
        registerObject(object, object.getClass());
    }

    /**
     * Registers the specified object, using its class name as the global ID
     * @param object The object to register
     * @param objectClass The class to store this object as
     */
    public static synchronized void registerObject(Object object,Class<?> objectClass) {
        registerObject(object, objectClass.getSimpleName());
    }

    /**
     * Register the given object under a global ID
     * @param object The object to register
     * @param globalId The global ID that the object should be registered under
     */
    public static synchronized void registerObject(Object object,String globalId) {
        // Replaces any earlier object under this ID; current observers then receive the new one.
        registeredObjects.put(globalId, object);

        // Every live observer of the ID is injected again on each registration, even when the same
        // object is registered twice.
        List<DependencyRegistration> dependencies = observersByGlobalId.get(globalId);
        if (dependencies != null) {
            tryToInjectObjectIntoObservers(object,dependencies);
        }
    }

    /**
     * Register a new object in a list of objects whose global ID is the given value.
     * @param object The object to add to the list
     * @param globalId The global ID name of the list where the object should be stored
     */
    public static synchronized void registerObjectInList(Object object,String globalId) {
        // Throws ClassCastException if the ID already holds something other than a List.
        List<Object> objectList = getObjectWithGlobalId(globalId);

        if (objectList == null) {
            objectList = new ArrayList<Object>();
        }

        // Duplicates are skipped by equals. The same list is registered again, so its observers
        // are injected again.
        if (!objectList.contains(object)) {
            objectList.add(object);
        }

        registerObject(objectList, globalId);
    }

    public static synchronized void requestInjection(Object observer,Class<?> clazz) {
        String simpleName = clazz.getSimpleName();
        // Global ID is the simple name and the property is that name with a lowercase first
        // letter, e.g. GameManager gives "GameManager" and "gameManager".
        String setterMethodName = String.format("%s%s",Character.toLowerCase(simpleName.charAt(0)),simpleName.substring(1));
        requestInjection(observer, simpleName, setterMethodName);
    }

    /**
     * Request injection of the specified property name from the given global ID
     * @param observer The object that requested the injection
     * @param propertyName The injection property name (used to find the setter method)
     */
    public static synchronized void requestInjection(Object observer,String globalId, String propertyName) {
        // Any failure, including a missing setter, is rethrown wrapped in RuntimeException.
        try {
            Method setterMethod = BeanUtils.getSetterMethod(observer, propertyName);
            setterMethod.setAccessible(true);

            DependencyRegistration registration = new DependencyRegistration();
            registration.setTarget(observer);
            registration.setSetterMethod(setterMethod);
            registration.setPropertyName(propertyName);

            if (!observersByGlobalId.containsKey(globalId)) {
                observersByGlobalId.put(globalId,new ArrayList<DependencyRegistration>());
            }

            List<DependencyRegistration> registrations = observersByGlobalId.get(globalId);
            // Collected observers are pruned before adding, so the list doesn't keep growing with
            // dead entries.
            removeNulledObservers(registrations);

            // The registration is kept after any immediate injection, so later registrations under
            // this ID inject into it again.
            registrations.add(registration);

            // If the dependency is already registered, inject it immediately
            if (registeredObjects.containsKey(globalId)) {
                tryToInjectObjectWithRegistration(registeredObjects.get(globalId),registration);
            }
        }
        catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reset the dependency injector (removes all registrations and observations)
     */
    public synchronized static void reset() {
        // Observers are cleared too; earlier observers get nothing more until they request
        // injection again.
        registeredObjects.clear();
        observersByGlobalId.clear();
    }

    /**
     * Given an object that was just registered that is known to have some observers, these observers
     * should all get that value now.
     * @param object The object that was newly registered
     * @param observerRegistrations The list of observers that are observing this shared value
     */
    private static void tryToInjectObjectIntoObservers(Object object, List<DependencyRegistration> observerRegistrations) {
        // Pruning first avoids iterating entries whose target is already gone.
        removeNulledObservers(observerRegistrations);

        // Notify all registered observers that are interested in this value.
        for (DependencyRegistration registration : new ArrayList<DependencyRegistration>(observerRegistrations)) {
            tryToInjectObjectWithRegistration(object, registration);
        }
    }

    /**
     * Remove all observers from the given list where the object has been nulled. This happens when
     * the target has been garbage collected. They need to be removed from the observation list to
     * avoid unnecessary notifications.
     * @param registrations The registrations to clean up
     */
    private static void removeNulledObservers(List<DependencyRegistration> registrations) {
        Iterator<DependencyRegistration> iter = registrations.iterator();
        while (iter.hasNext()) {
            DependencyRegistration registration = iter.next();
            if (registration.getTarget() == null) {
                iter.remove();
            }
        }
    }

    /**
     * Use reflection to invoke the setter method on the registration's target with the provided value
     * @param object The value to inject
     * @param registration The dependency registration containing the setter method and target
     */
    private static void tryToInjectObjectWithRegistration(Object object, DependencyRegistration registration) {
        Object target = registration.getTarget();
        // The target is null once it has been garbage collected
        if (target != null) {
            BeanUtils.invokeMethod(registration.getSetterMethod(), target, object);
        }
    }
}
