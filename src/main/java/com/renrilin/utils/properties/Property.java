package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a static property field and gives its default. The field's value is read from the system property of this
 * name, else from the default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

	/** Name of the system property that holds the value */
	String name();

	/** Value used when the system property is not set */
	String defaultValue() default "";

	/** When true, the default is null and defaultValue is ignored */
	boolean defaultToNull() default false;

	/** Whether a new value only takes effect after a restart */
	boolean requiresRestart();

	/** Whether the property is shown to administrators */
	boolean exposed() default true;
}
