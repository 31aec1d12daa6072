package com.renrilin.config.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * For use when you have a ConfigCollection and you want to lock (or unlock) each ConfigCollectionItem independently.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
    // Fields only; it has no members, so its presence alone carries the meaning.
    ElementType.FIELD
})
public @interface LockIndependently {
}
