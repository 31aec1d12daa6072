package com.renrilin.messaging;

/**
 * For asynchronous events that are extremely common when messaging shuts down. Instead of having this in
 * error logs all the time, we use this exception so someone logging can decide to just warn or ignore
 * without seeing the stack trace.
 * 
 */
public class MessagingClosedRuntimeException extends MessageRuntimeException {

	/**
	 * No constructors are declared, so only the implicit no-arg one exists, and no message or
	 * cause can be attached.
	 */
	private static final long serialVersionUID = -5782754875577661669L;

}
