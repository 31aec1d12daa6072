package com.renrilin.messaging.mde;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Messages of a certain type that need to be routed to a specific thread pool.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageGroup {
	/**
	 * Takes precedence over the class lists in MessageGroupType. An annotated class belongs only
	 * to the group named here.
	 */
	MessageGroupType value();
}
