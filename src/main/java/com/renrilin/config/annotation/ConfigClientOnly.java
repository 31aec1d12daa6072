/*
 * Marker annotation with no members, retained at runtime and not restricted to any target.
 */
package com.renrilin.config.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigClientOnly {

}
