package com.renrilin.throttle;

import com.renrilin.io.ControlException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * A throttling class restricts the CPU useage of a set of threads.
 *
 */
public class ThrottlerManager implements IThrottlerManager {
	private static final Logger log = LoggerFactory.getLogger(ThrottlerManager.class);
	private final long cycleDuration;
	/**
	 * Milliseconds per cycle a thread may run before it sleeps; always in 1..cycleDuration.
	 */
	private long runDuration;

	// a cache of the ThrottlerInstances to speed the updates when this ThrottlerManager is updated
	private Set<ThrottlerInstance> cache = Collections.newSetFromMap(new WeakHashMap<ThrottlerInstance, Boolean>());

	/**
	 * Run duration equals the cycle, so noDelay is set and throttle() returns at once.
	 */
	public static final IThrottlerInstance NO_THROTTLE = new ThrottlerManager(1000).new ThrottlerInstance(1000, 1000);

	public ThrottlerManager(long duration) {
		// Cycles under one second are rejected. Run duration starts equal to the cycle, which
		// means no throttling.
		Preconditions.checkArgument(duration >= 1000);
		cycleDuration = duration;
		setRunDuration(duration);
	}

	/**
	 * setRunDuration is internal, external clients can only use setPriority()
	 * @param runDuration
	 */
	private synchronized void setRunDuration(long runDuration) {
		Preconditions.checkArgument(runDuration > 0 && runDuration <= cycleDuration);
		this.runDuration = runDuration;

		// Pushes the new duration to every live instance. Weak keys let instances their threads no
		// longer hold drop out of the cache.
		for (ThrottlerInstance instance : cache) {
			// call the internal setRunDuration()
			instance.setRunDuration(runDuration);
		}
	}

	@Override
	public final synchronized void setPriority(int percentage) {
		percentage = LangUtils.boundValue(percentage, 1, 100);
		// Example: cycle 1000 ms at priority 80 gives 800 ms running and 200 ms sleeping per
		// cycle. The 1..100 clamp keeps the duration positive for cycles of at least 1000 ms.
		long duration = (long) ((double) cycleDuration * ((double) percentage / 100.0));
		setRunDuration(duration);
	}

	@Override
	public synchronized ThrottlerInstance getInstance() {
		// New instances start with the manager's current run duration.
		ThrottlerInstance instance = new ThrottlerInstance(cycleDuration, runDuration);
		cache.add(instance);
		return instance;
	}

	@Override
	public synchronized IThrottlerInstance getInstance(BooleanSupplier shouldThrottleSupplier) {
		ThrottlerInstance instance = new ThrottlerInstance(cycleDuration, runDuration, shouldThrottleSupplier);
		cache.add(instance);
		return instance;
	}

	/**
	 * These objects are used by a single thread to throttle CPU usage.
	 *
	 */
	public class ThrottlerInstance implements IThrottlerInstance {
		private final long cycleDuration;
		/**
		 * These fields are written by setPriority on any thread under the manager's lock, and read
		 * without it by the owning thread.
		 */
		private volatile long runDuration;
		private volatile boolean noDelay;
		private volatile long nextDelayTimestamp;
		private final BooleanSupplier shouldThrottleSupplier;

		public ThrottlerInstance(long cycleDuration, long runDuration) {
			this(cycleDuration, runDuration, () -> true);
		}

		public ThrottlerInstance(long cycleDuration, long runDuration, BooleanSupplier shouldThrottleSupplier) {
			this.cycleDuration = cycleDuration;
			this.shouldThrottleSupplier = shouldThrottleSupplier;
			setRunDuration(runDuration);
		}

		long getCycleDuration() {
			return cycleDuration;
		}

		long getRunDuration() {
			return runDuration;
		}

		boolean isNoDelay() {
			return noDelay;
		}

		long getNextDelayTimestamp() {
			return nextDelayTimestamp;
		}

		/**
		 * setRunDuration is internal, external clients can only use setPriority()
		 * @param runDuration
		 */
		private final void setRunDuration(long runDuration) {
			this.runDuration = runDuration;
			// Restarts the run window from now, so a new duration takes effect on a fresh cycle.
			nextDelayTimestamp = Time.getNowInMillis() + runDuration;
			// A run duration covering the whole cycle means never sleep.
			noDelay = runDuration >= cycleDuration;
			log.trace("THROTTLER:: setRunDuration(): {}", this);
		}

		/**
		 * Sleep if necessary. Clears interrupt status when interrupted while sleeping.
		 */
		@Override
		public void throttle() {
			throttle(true);
		}

		@Override
		public void throttle(boolean shouldClearInterruptions) {
			if (noDelay || !shouldThrottleSupplier.getAsBoolean()) {
				log.trace("THROTTLER:: no delay: {}", this);
				return;
			}
			long now = Time.getNowInMillis();
			// The next deadline is set before sleeping. After sleeping cycle - run ms, about run
			// ms remain before the next sleep. For example, cycle 1000 and run 800 sleep 200 ms,
			// then run 800 ms.
			if (now >= nextDelayTimestamp) {
				// set the timestamp for the next sleep
				nextDelayTimestamp = now + cycleDuration;

				// sleep this thread for the remaining cycle
				try {
					long sleepDuration = cycleDuration - runDuration;
					log.trace("THROTTLER:: throttle(): sleeping. sleepDuration={}, {}", sleepDuration, this);
					Thread.sleep(sleepDuration);
				} catch (InterruptedException e) {
					// could be interrupted when we're running in the same thread with threads that are supposed to be stopping
					// clear the thread's interrupted status if we throttled with more willingness to proceed with throwing our InterruptedException
					log.debug("THROTTLER:: interrupted while sleeping, interrupted status={}, shouldClearInterruptions={}",
							e, Thread.currentThread().isInterrupted(), shouldClearInterruptions);
					// True swallows the interrupt. False restores the flag, so the caller's later
					// blocking calls still see it.
					if (shouldClearInterruptions) {
						// clear the InterruptedException
						Thread.interrupted();
						log.debug("THROTTLER:: cleared thread's interrupted status={}", Thread.currentThread().isInterrupted());
					} else {
						// enable the InterruptedException
						Thread.currentThread().interrupt();
						log.debug("THROTTLER:: enabled thread's interrupted status={}", Thread.currentThread().isInterrupted());
					}
				}
			}
		}

		@Override
		public void check() throws ControlException {
			throttle();
		}

		@Override
		public String getInfo() {
			return runDuration + "/" + cycleDuration;
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
			b.append("cycleDuration = ").append(cycleDuration);
			b.append(", runDuration = ").append(runDuration);
			b.append(", noDelay = ").append(noDelay);
			b.append(", nextDelayTimestamp = ").append(nextDelayTimestamp);
			b.append(", throttleEnabled = ").append(shouldThrottleSupplier.getAsBoolean());
			b.append("]");
			return b.toString();
		}

		/**
		 * Attempts to return an accurate representation of what priority this instance is running at
		 *
		 * @return Possible values: 1-100.
		 */
		@Override
		public int getPriority() {
			// Example: 800/1000 gives 80.
			int returnValue = (int) (100 * runDuration / cycleDuration);
			return returnValue > 100 ? 100 : returnValue;
		}
	}

	@Override
	public String getInfo() {
		return runDuration + "/" + cycleDuration;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		b.append("cycleDuration = ").append(cycleDuration);
		b.append(", runDuration = ").append(runDuration);
		// The cache is a WeakHashMap-backed set, so it is read only under the manager's lock.
		synchronized (this) {
			b.append(", cache.size() = ").append(cache.size());
			if (log.isTraceEnabled()) {
				b.append(", cache = ").append(cache);
			}
		}
		b.append("]");
		return b.toString();
	}

	/**
	 * Demo that burns CPU at 80% priority.
	 */
	public static void main(String[] args) {
		long x = 0;
		System.out.println("Starting CPU user " + new Date());
		IThrottlerManager tm = new ThrottlerManager(1000);
		tm.setPriority(80);
		IThrottlerInstance ti = tm.getInstance();
		for (long l = 0; l < Integer.MAX_VALUE; l++) {
			for (int i = 1; i < 10000; i++) {
				// 63 bit division operation
				x = Long.MAX_VALUE / i;
			}
			ti.throttle();
		}
		System.out.println("Done! " + new Date());
	}
}
