/*
 * Contract for a serializable job with a numeric id, start, stop, cancel and pause controls, and
 * state queries; Status names the possible states.
 */
package com.renrilin.queue;

import java.io.Serializable;

public interface IJob extends Serializable {
	
	public long getId();
	public void start();
	public void stop(boolean done);
	public void cancel();
	
	public boolean isCanceled();
	public boolean isRunning();
	public boolean isPaused();
	public void setPaused(boolean isPaused);
	public boolean isDone();
	
	public static enum Status {
		PENDING, RUNNING, COMPLETE, CANCELED, PAUSED;
	}
}
