package com.renrilin.exception;

import com.renrilin.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checked exception whose message fills its {} placeholders from the given objects. A trailing Throwable among the
 * objects becomes the cause.
 */
public class DebugException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the format arguments; addObjects can extend the list after construction.
	 */
	protected final List<Object> objects = new ArrayList<>();

	public DebugException() {
		super();
	}

	public DebugException(String message) {
		super(message);
	}

	public DebugException(Throwable cause) {
		super(cause);
	}

	public DebugException(String message, Throwable cause) {
		super(message, cause);
	}

	public DebugException(String message, Object... objects) {
		// The trailing Throwable becomes the cause but still goes to formatting and stays in
		// objects.
		this(message, trailingThrowable(objects), objects);
	}

	public DebugException(String message, Throwable cause, Object... objects) {
		// The message is formatted in the argument to super, since super must be the first call.
		super(Logger.processObjects(message, objects), cause);
		addObjects(objects);
	}

	public void addObjects(Object[] objects) {
		if (objects != null) {
			this.objects.addAll(Arrays.asList(objects));
		}
	}

	/**
	 * @return the last object when it is a Throwable, else null
	 */
	static Throwable trailingThrowable(Object[] objects) {
		// Only the last object counts; a Throwable earlier in the list stays a plain argument.
		if (objects != null && objects.length > 0 && objects[objects.length - 1] instanceof Throwable) {
			return (Throwable) objects[objects.length - 1];
		}
		return null;
	}
}
