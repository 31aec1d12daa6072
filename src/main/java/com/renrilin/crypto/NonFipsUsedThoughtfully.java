package com.renrilin.crypto;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks code that uses a crypto provider or algorithm that is not FIPS-approved, and says why that is acceptable.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE, ElementType.FIELD })
public @interface NonFipsUsedThoughtfully {
	// Required, with no default. With CLASS retention the annotation stays in class files but
	// reflection cannot read it at runtime.
	String justification();
}
