/*
 * Tracks a fixed number of ongoing waits for diagnostics. start claims the first free slot and
 * returns its index as a handle. waitAgain bumps that slot's count and reset frees it. toString
 * lists only the occupied slots, with elapsed time and thread. A slot counts as free when its
 * startTime is 0, so a handle is valid only between start and reset.
 */
package com.renrilin.nio;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class WaitMonitor {

	private static final Logger log = LoggerFactory.getLogger(WaitMonitor.class);

	public static final int EMPTY_HANDLE = -1;

	private final WaitInfo[] waitInfos;

	/**
	 * A trackingSize of 0 is accepted; every start then returns EMPTY_HANDLE and no wait is
	 * tracked.
	 */
	public WaitMonitor(int trackingSize) {
		if (trackingSize < 0) {
			throw new IllegalArgumentException("Tracking size must not be less than zero:  SuppliedTrackingSize: " + trackingSize);
		}

		waitInfos = new WaitInfo[trackingSize];
		for (int i = 0; i < waitInfos.length; i++) {
			waitInfos[i] = new WaitInfo();
		}
	}

	/**
	 * @return the handle or -1 if wait info could not be assigned.
	 */
	public int start(Object waitingFor) {
		// Linear scan with no locking of its own; SharedMemory calls start, waitAgain and reset
		// while holding its monitor.
		for (int i = 0; i < waitInfos.length; i++) {
			WaitInfo waitInfo = waitInfos[i];
			if (waitInfo.isFree()) {
				waitInfo.start(waitingFor);
				return i;
			}
		}
		return EMPTY_HANDLE;
	}

	public void waitAgain(int waitHandle) {
		WaitInfo waitInfo = getWaitInfo(waitHandle);

		if (waitInfo != null) {
			waitInfo.addWait();
		}
	}

	public void reset(int waitHandle) {
		WaitInfo waitInfo = getWaitInfo(waitHandle);

		if (waitInfo != null) {
			waitInfo.reset();
		}
	}

	/**
	 * EMPTY_HANDLE yields null silently. Out-of-range or already-freed handles are logged and also
	 * yield null, so callers never get an exception.
	 */
	private WaitInfo getWaitInfo(int waitHandle) {
		if (waitHandle == EMPTY_HANDLE) {
			return null;
		}

		if (waitHandle < 0 || waitHandle >= waitInfos.length) {
			log.warn("Invalid Wait Handle: {}.  Valid Range: {} to {}", waitHandle, 0, waitInfos.length);
			return null;
		}

		WaitInfo waitInfo = waitInfos[waitHandle];
		if (waitInfo.isFree()) {
			log.warn("Invalid Wait Handle: {}.  Wait Info was Free", waitHandle);
			return null;
		}

		return waitInfo;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		String opening = "{";
		builder.append(opening);
		
		for (WaitInfo waitInfo : waitInfos) {
			if (waitInfo.isFree()) {
				continue;
			}
			// A separator goes in only once the builder has grown past the opening brace, so the
			// first entry has none.
			if (builder.length() > opening.length()) {
				builder.append(", ");
			}
			builder.append(waitInfo);
		}
		
		builder.append("}");
		return builder.toString();
	}

	private static final class WaitInfo {

		private long startTime;
		private Object waitingFor;
		private int waitCount;
		private String threadName;

		private void start(Object waitingFor) {
			startTime = System.currentTimeMillis();
			this.waitCount = 1;
			this.waitingFor = waitingFor;
			this.threadName = Thread.currentThread().getName();
		}

		/**
		 * Zeroing startTime is what marks the slot free. waitCount goes back to 1, the same value
		 * start sets.
		 */
		private void reset() {
			startTime = 0;
			waitCount = 1;
			waitingFor = null;
			threadName = null;
		}

		private boolean isFree() {
			return startTime == 0;
		}

		private void addWait() {
			waitCount++;
		}

		@Override
		public String toString() {
			// Duration is measured when toString runs, as the current time minus startTime.
			return String.format("Waiting For: %s, Duration: %sms, Wait Count: %s, Thread: %s", waitingFor, System.currentTimeMillis() - startTime,
					waitCount, threadName);
		}
	}
}
