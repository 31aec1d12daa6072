/*
 * A plain EventObject whose name is the simple name of its runtime class, so each subclass names
 * itself.
 */
package com.renrilin.event;

import java.util.EventObject;

public class Event extends EventObject implements IEvent {

	private static final long serialVersionUID = 1L;

	public Event(Object source) {
		super(source);
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}
}
