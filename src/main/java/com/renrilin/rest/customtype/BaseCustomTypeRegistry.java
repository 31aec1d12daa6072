/*
 * Keeps one process-wide table from a custom Java type to its CustomTypeInfo. All subclasses share
 * it through static state guarded by the class lock. init scans for every subclass and calls its
 * one annotated method, which is expected to call register; only after that does
 * getCustomTypeInfos stop throwing. Each custom type must map to a serialized type that
 * SerializedTypeRegistry already knows.
 */
package com.renrilin.rest.customtype;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.ImplementationFinder;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public abstract class BaseCustomTypeRegistry {

    private static final Map<Class<?>, CustomTypeInfo<?, ?>> customTypeInfos = new HashMap<>();
    private static boolean initialized = false;

    /**
     * Throws DebugRuntimeException on a second registration for the same Java type, and on any
     * serialized type SerializedTypeRegistry lacks; String is the only type it registers.
     */
    protected static synchronized <T, S> void register(Class<T> deserializedType, Class<S> serializedType, Function<S,
            T> deserializer, Function<T, S> serializer) {
        if (customTypeInfos.containsKey(deserializedType)) {
            throw new DebugRuntimeException("Custom type for {} has already been registered!", deserializedType);
        }

        if (!SerializedTypeRegistry.isRegistered(serializedType)) {
            throw new DebugRuntimeException("No serialized type registered for {}!", serializedType);
        }

        customTypeInfos.put(deserializedType, new CustomTypeInfo<>(deserializedType, serializedType, deserializer, serializer));
    }

    /**
     * Returns a copy, so later registrations do not show up in sets already returned.
     */
    public static synchronized Set<CustomTypeInfo<?, ?>> getCustomTypeInfos() {
        if (!initialized) {
            throw new DebugRuntimeException("Cannot retrieve custom type infos; the registry has not been initialized!");
        }

        return ImmutableSet.copyOf(customTypeInfos.values());
    }

    /**
     * Finds every registry subclass and invokes its single initialization method.
     */
    public static synchronized void init() {
        // A second call returns at once, so subclass methods run at most once until reset.
        if (initialized) {
            return;
        }

        Set<Class<? extends BaseCustomTypeRegistry>> clazzes =
                new ImplementationFinder<>(BaseCustomTypeRegistry.class).getClasses();

        for (Class<?> clazz : clazzes) {
            if (BaseCustomTypeRegistry.class.equals(clazz)) {
                continue;
            }

            // Throws unless the subclass has exactly one public annotated method.
            Method initializationMethod = getInitializationMethod(clazz);

            try {
                // Passing a null target means the method must be static.
                initializationMethod.invoke(null);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                throw new DebugRuntimeException("Unable to invoke initialization method for {}!", clazz, e);
            }
        }

        // Set only after every subclass has run without error; a failure leaves it false.
        initialized = true;
    }

    private static Method getInitializationMethod(Class<?> clazz) {
        Set<Method> initializationMethods = new HashSet<>();
        // getMethods lists public methods, inherited ones included, so a non-public annotated
        // method is not found.
        Method[] methods = clazz.getMethods();

        for (Method method : methods) {
            if (method.isAnnotationPresent(CustomTypeRegistryInitializationMethod.class)) {
                initializationMethods.add(method);
            }
        }

        if (initializationMethods.size() != 1) {
            throw new DebugRuntimeException("Indeterminate initialization method for {}!", clazz);
        }

        return initializationMethods.iterator().next();
    }

    static synchronized Set<Class<?>> getAllRegisteredDeserializedTypes() {
        return ImmutableSet.copyOf(customTypeInfos.keySet());
    }

    /**
     * Clears the registrations and the flag, so the next init scans and registers again.
     */
    static synchronized void reset() {
        customTypeInfos.clear();
        initialized = false;
    }

    static synchronized void setInitialized(boolean initialized) {
        BaseCustomTypeRegistry.initialized = initialized;
    }

}
