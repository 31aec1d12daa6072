package com.renrilin.utils;

/**
 * timeoutExceeded and hasCompleted are independent. A call can be past its timeout and still
 * unfinished, or finish before it.
 */
public interface ITimeoutable
{
	/**
	 * Checks if the timeout period has been exceeded. Just because this returns true does not mean the call has
	 * completed, it merely means the timeout period set for the method being called is over.
	 */
	public boolean timeoutExceeded();

	/**
	 * Should be called after the method returns its results, but before they are actually used outside of the calling
	 * method to indicate that the "call" can stop being timed.
	 */
	public void complete();

	/**
	 * This allows you to find out if the call has completed!
	 */
	public boolean hasCompleted();

	public boolean timeout();

}
