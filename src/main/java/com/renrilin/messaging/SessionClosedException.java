/*
 * Thrown by reply when the session reports it is closed.
 */
package com.renrilin.messaging;

public class SessionClosedException extends MessageException
{
	private static final long serialVersionUID = -6118988007236931936L;
	
	public SessionClosedException()
	{
		super("Session closed");
	}
}
