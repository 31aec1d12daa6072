/*
 * Caches reflective lookups of public getRequestId() and setRequestId(long) methods per class, in
 * two static concurrent maps that every caller shares. The obtain methods look a method up on the
 * first request for a class and reuse the stored Method afterwards. The contains methods only
 * report whether a lookup is already cached, and clear empties both maps so that later calls look
 * the methods up again.
 */
package com.renrilin.messaging.util;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RequestIdMethodCache {
    private static Map<Class<?>, Method> getMethodMap = new ConcurrentHashMap<>();
    private static Map<Class<?>, Method> setMethodMap = new ConcurrentHashMap<>();

    public static Method obtainGetRequestIdMethodForClass(Class<?> clazz) {

        // computeIfAbsent stores at most one Method per class; when the lookup throws, the
        // IllegalArgumentException propagates and nothing is stored, so a later call for the same
        // class tries again.
        return getMethodMap.computeIfAbsent(clazz, (theClazz) -> {
            try {
                return clazz.getMethod("getRequestId", (Class<?>[]) null);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("No getRequestId Method Found For " + clazz.getName());
            }
        });
    }

    public static Method obtainSetRequestIdMethodForClass(Class<?> clazz) {

        return setMethodMap.computeIfAbsent(clazz, (theClazz) -> {
            try {
                // Long.TYPE matches only a primitive long parameter, so a setRequestId(Long)
                // method would not be found.
                return clazz.getMethod("setRequestId", Long.TYPE);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("No setRequestId Method Found For " + clazz.getName());
            }
        });
    }

    /**
     * Returns true only after a successful obtain call for this class; it does no lookup itself.
     */
    public static boolean containsGetRequestIdMethodForClass(Class<?> clazz) {
        return getMethodMap.containsKey(clazz);
    }

    public static boolean containsSetRequestIdMethodForClass(Class<?> clazz) {
        return setMethodMap.containsKey(clazz);
    }

    public static void clear() {
        getMethodMap.clear();
        setMethodMap.clear();
    }
}
