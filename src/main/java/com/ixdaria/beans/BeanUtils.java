/*
 * Finds getter and setter methods by reflection from a property name and invokes them, wrapping
 * lookup and invocation errors in RuntimeException. Getter lookups go straight to Class.getMethod
 * on every call. Setter lookups go through two static concurrent caches: one holds each class's
 * public methods that start with "set", and one maps a class and property name to the chosen
 * setter. Getter and setter names both come from the prefix rule in getMethodNameWithPrefix.
 */
package com.ixdaria.beans;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BeanUtils {
    private static final Logger logger = LoggerFactory.getLogger("BeanUtils");

    /**
     * Per-class list of public methods whose names start with "set", filled lazily by
     * getClassSetterMethods.
     */
    private static final Map<Class<?>,List<Method>> SetterMethodsByClass = new ConcurrentHashMap<Class<?>,List<Method>>();
    /**
     * Per-class map from property name to the matched setter. Only successful matches are stored,
     * so a property with no setter is searched again on every call.
     */
    private static final Map<Class<?>,Map<String,Method>> SetterMethodsByClassAndPropertyName = new ConcurrentHashMap<Class<?>,Map<String,Method>>();

    private BeanUtils() {
    }

    public static Method getGetterMethod(Object instance, String propertyName) {
        Class<?> clazz = instance.getClass();
        String getMethodName = getGetterMethodName(propertyName);
        try {
            // getMethod finds only public methods that take no arguments, inherited ones included;
            // property "name" looks up "getName".
            return clazz.getMethod(getMethodName);
        } catch (Throwable t) {
            throw new RuntimeException("Error finding Getter: class=" + clazz + ", propertyName=" + propertyName, t);
        }
    }

    public static Method getSetterMethod(Object instance, String propertyName) {
        Class<?> clazz = instance.getClass();
        if (!SetterMethodsByClassAndPropertyName.containsKey(clazz)) {
            // putIfAbsent keeps the map another thread installed if two threads both pass the
            // containsKey check.
            SetterMethodsByClassAndPropertyName.putIfAbsent(clazz, new ConcurrentHashMap<String,Method>());
        }

        if (!SetterMethodsByClassAndPropertyName.get(clazz).containsKey(propertyName)) {
            List<Method> setterMethods = getClassSetterMethods(clazz);
            String setMethodName = getSetterMethodName(propertyName);

            // The first method with a matching name wins; with overloaded setters of one name, the
            // choice follows the order getMethods returns, which is not specified.
            for (Method method : setterMethods) {
                if (method.getName().equals(setMethodName)) {
                    SetterMethodsByClassAndPropertyName.get(clazz).put(propertyName, method);
                    break;
                }
            }
        }

        if (!SetterMethodsByClassAndPropertyName.get(clazz).containsKey(propertyName)) {
            throw new RuntimeException("Failed to find Setter: class=" + clazz + ", propertyName=" + propertyName);
        }

        return SetterMethodsByClassAndPropertyName.get(clazz).get(propertyName);
    }

    public static String getGetterMethodName(String propertyName) {
        return getMethodNameWithPrefix("get", propertyName);
    }

    public static String getSetterMethodName(String propertyName) {
        return getMethodNameWithPrefix("set", propertyName);
    }

    public static Object invokeMethod(Method method, Object instance, Object... arguments) {
        try {
            return method.invoke(instance, arguments);
        } catch (Throwable throwable) {
            // An exception thrown by the invoked method arrives wrapped in
            // InvocationTargetException, so callers find it as the cause of this exception's
            // cause.
            throw new RuntimeException(throwable);
        }
    }

    private static List<Method> getClassSetterMethods(Class<?> clazz) {
        List<Method> setterMethods = SetterMethodsByClass.get(clazz);
        // Two threads may both build and store a list; the later put replaces the earlier one with
        // an equal list.
        if (setterMethods == null) {
            setterMethods = new ArrayList<Method>();

            for (Method method : clazz.getMethods()) {
                if (method.getName().startsWith("set")) {
                    setterMethods.add(method);
                }
            }

            SetterMethodsByClass.put(clazz, setterMethods);
        }

        return setterMethods;
    }

    private static String getMethodNameWithPrefix(String prefix, String propertyName) {
        // A name whose second letter is uppercase keeps its first letter as given: "xCoord" gives
        // "setxCoord", while "name" gives "setName" and "x" gives "setX". An empty name throws at
        // charAt(0).
        if ((propertyName.length() > 1) && Character.isUpperCase(propertyName.charAt(1))) {
            return String.format("%s%s", prefix, propertyName);
        }

        return String.format("%s%s%s", prefix, Character.toUpperCase(propertyName.charAt(0)), propertyName.substring(1));
    }
}
