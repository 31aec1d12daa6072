package com.renrilin.lang;

/**
 * Sleeping and waiting without checked exceptions. An interrupt ends the wait early and is kept on the thread.
 */
public class ThreadUtils {

	private ThreadUtils() {
	}

	public static void delay(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again, since the catch cleared it, so callers can still see
			// it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Waits on the object's monitor for up to the given time, or until it is notified.
	 */
	public static void wait(Object monitor, long millis) {
		synchronized (monitor) {
			try {
				// A millis of 0 waits until notified, with no time limit. A negative value throws
				// IllegalArgumentException.
				monitor.wait(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
