package com.renrilin.exception;

import com.renrilin.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unchecked twin of {@link DebugException}: the message fills its {} placeholders from the given objects, and a
 * trailing Throwable among them becomes the cause.
 */
public class DebugRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	protected final List<Object> objects = new ArrayList<>();

	public DebugRuntimeException() {
		super();
	}

	public DebugRuntimeException(String message) {
		super(message);
	}

	public DebugRuntimeException(Throwable cause) {
		super(cause);
	}

	public DebugRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public DebugRuntimeException(String message, Object... objects) {
		// Same rule as DebugException: a trailing Throwable becomes the cause and stays among the
		// objects.
		this(message, DebugException.trailingThrowable(objects), objects);
	}

	public DebugRuntimeException(String message, Throwable cause, Object... objects) {
		// The message is formatted in the argument to super, since super must be the first call.
		super(Logger.processObjects(message, objects), cause);
		addObjects(objects);
	}

	public void addObjects(Object[] objects) {
		// A null array is ignored; null elements are kept.
		if (objects != null) {
			this.objects.addAll(Arrays.asList(objects));
		}
	}
}
