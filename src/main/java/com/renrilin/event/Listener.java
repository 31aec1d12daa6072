/*
 * Turns any object into an IListener by calling, through reflection, a public method on the target
 * that takes the event. For each event class it tries handleEvent(type), then
 * handle<SimpleName>(type), then repeats with each superclass until Object. The method found, or
 * null, is stored per event class. Equality and hashing follow the target.
 */
package com.renrilin.event;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.reflect.Method;
import java.util.HashMap;

public class Listener implements IListener {
    private static final Logger log = LoggerFactory.getLogger(Listener.class);

    
    /**
     * Prefix for the fallback handler name: an event class Foo maps to handleFoo.
     */
    final public String METHOD_PREFIX = "handle";

    private final Object target;
    /**
     * Lookup results keyed by the event's runtime class; every access synchronizes on this.
     */
    private final HashMap<Class<?>, Method> methodCache;
    
    public Listener(Object target) {
        this.methodCache = new HashMap<Class<?>, Method>();
        this.target = target;
    }

    @Override
    public void handleEvent(IEvent event) {
        Method method = findMethod(event.getClass());
        if (method != null) {
            try {
            	method.invoke(target, event);
            } catch (Exception e) {
                // Exceptions from invoke, including a handler's own exception wrapped in
                // InvocationTargetException, are rethrown unchecked.
                throw new RuntimeException(e);
            }
        } else {
            log.debug("No handle found for event {} on target {}", event, target);
        }
    }

    /**
     * Find the target's handler method for the event type, walking up the event's superclasses. Lookups, including
     * misses, are cached per event type.
     */
    final private Method findMethod(Class<?> paramType) {
        Method targetMethod = null;
       
        // Only map access is locked; the reflective search runs unlocked, and concurrent searches
        // for one class store the same result.
        synchronized (this) {
            targetMethod = methodCache.get(paramType);
        }
        
        if (targetMethod == null) {
            Class<?> currentEvent = paramType;
            while (targetMethod == null && !currentEvent.equals(Object.class)) {
                String methodName = "handleEvent";
                try {
                    targetMethod = target.getClass().getMethod(
                            methodName,
                            currentEvent);
                } catch (NoSuchMethodException e) {
                    try {
                        String className = currentEvent.getName();
                        // For a nested class a.b.Outer$Inner this keeps Inner. For a.b.Foo, i is
                        // -1, and the next step strips the package, giving handleFoo.
                        int i = className.lastIndexOf('$');
                        if (i > 0) {
                            className = className.substring(i + 1);
                        }
                        methodName = METHOD_PREFIX + className.substring(className.lastIndexOf('.') + 1);
                        targetMethod = target.getClass().getMethod(
                                methodName,
                                currentEvent);
                    } catch (NoSuchMethodException e2) {
                         // The superclass is tried only after both names miss. The loop stops
                         // before Object, so Object is never tried and interfaces are not
                         // searched.
                         currentEvent = currentEvent.getSuperclass();
                    }
                }
            }
            synchronized (this) {
                methodCache.put(paramType, targetMethod);
            }
        }
        
        return targetMethod;
    }

    @Override
    public String toString() {
        return super.toString() + ": target=" + target;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Listener) {
            Listener l = (Listener)o;
            // Listeners wrapping equal non-null targets compare equal, consistent with hashCode
            // using the target's hash.
            if (target != null && l.target != null) {
                return target.equals(l.target);
            }
        }
        return false;
    }
  
    @Override
    public int hashCode() {
       return target == null ? super.hashCode() : target.hashCode();
    }
}
