package com.renrilin.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for methods/fields, &c., that appear to be unused statically, but are used during testing through reflection.
 *
 * At development time, this serves to help developers answer the question, "Is this used anywhere?"
 */
@Retention(RetentionPolicy.SOURCE)
@Target({
  // With SOURCE retention the marker is gone after compilation, so reflection at runtime can never
  // see it.
  ElementType.CONSTRUCTOR,
  ElementType.METHOD,
  ElementType.PARAMETER,
  ElementType.TYPE,
  ElementType.FIELD
})
@Documented
public @interface ExistsForTesting {
}
