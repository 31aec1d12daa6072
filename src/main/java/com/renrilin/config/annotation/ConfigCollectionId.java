package com.renrilin.config.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * It is read by reflection at runtime and may be placed on fields only.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
    ElementType.FIELD
    })
public @interface ConfigCollectionId {
    /**
     * Used to uniquely identify the top level collection
     */
    public String id();

    /**
     * Used to uniquely identify items in the top level collection
     */
    public String childId();

    // Optional, unlike id and childId, which have no default and must always be given.
    public String alternativeItemId() default "";

}
