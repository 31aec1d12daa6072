/*
 * A checked exception with no state of its own; each constructor passes its message and cause
 * straight to Exception.
 */
package com.renrilin.utils;

public class InvalidEntryException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public InvalidEntryException()
	{
		super();
	}

	public InvalidEntryException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public InvalidEntryException(String message)
	{
		super(message);
	}

	public InvalidEntryException(Throwable cause)
	{
		super(cause);
	}
}
