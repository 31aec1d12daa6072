package com.renrilin.config.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks members that are not to be loaded with default values.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigIgnoreDefaults {

}
