/*
 * Limits how long a Callable may run on the caller's own thread. `call` registers a ThreadTimeout,
 * keyed by the thread id, in a shared map and then runs the callable. A daemon watcher scans the
 * map every 250 ms and calls `timeout()` on any entry that is past its limit and not yet complete,
 * then removes that entry. When the map is empty, the watcher waits on `monitor`, and `call`
 * notifies it after each registration. Each item's own lock orders the watcher's check against
 * `call` marking the item complete.
 */
package com.renrilin.utils;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public enum TimeLimiter implements ITimeLimiter
{
	INSTANCE;

	/**
	 * Keyed by thread id, so each calling thread has at most one entry; a second put for the same
	 * thread replaces the first.
	 */
	private final ConcurrentHashMap<Long, ITimeoutable> runningItems = new ConcurrentHashMap<>(16, 0.9f, 1);

	private Thread experationThread;
	/* this monitor object suspends the expiration thread while the runningItems map is empty and
	 * resumes it when an item is added, so the thread does not keep looping over an empty map
	 */
	private final Object monitor = 0;

	TimeLimiter ()
	{
		this.experationThread = new Thread(() ->
											{
												while(!Thread.currentThread().isInterrupted())
												{
													if(runningItems.size() > 0)
													{
														for(Map.Entry<Long, ITimeoutable> entry : runningItems.entrySet())
														{
															ITimeoutable item = entry.getValue();
															// Holding the item's lock pairs with the
															// synchronized block in `call`'s finally, so an item
															// cannot be timed out while it is being marked
															// complete.
															synchronized (item)
															{
																if(!item.timeoutExceeded())
																{
																	continue;
																}

																// An item that is past its timeout but already
																// complete is not removed here; `call`'s finally
																// removes it.
																if(!item.hasCompleted())
																{
																	item.timeout();
																	runningItems.remove(entry.getKey());
																}
															}
														}

														try
														{
															// This poll interval bounds how late after its
															// deadline an item can be timed out.
															Thread.sleep(250);
														}
														catch(InterruptedException ie)
														{
															//don't care
														}
													}
													else
													{
														try
														{
															synchronized (monitor)
															{
																// The emptiness check is repeated under the lock
																// because `call` notifies under the same lock after
																// its put; an item added before this check is seen
																// here, and one added after wakes the wait.
																if(runningItems.isEmpty())
																{
																	monitor.wait();
																}
															}
														}
														catch(InterruptedException ie)
														{
															//don't care
														}
													}
												}
											}, "TimeLimiterExperation");
		// A daemon thread, so the JVM does not wait for it to exit.
		this.experationThread.setDaemon(true);
		this.experationThread.start();
	}

	@Override
	public <T> Optional<T> call (Callable<T> callable, long timeout, TimeUnit timeoutUnit) throws Exception
	{
		if(callable == null)
		{
			throw new IllegalArgumentException("The passed Callable cannot be null");
		}
		if(timeoutUnit == null)
		{
			throw new IllegalArgumentException("The passed TimeUnit cannot be null");
		}
		// A timeout of zero is accepted; only negative values are rejected.
		if(timeout < 0)
		{
			throw new IllegalArgumentException("The passed timeout must be a positive value. supplied value: " + Long.toString(timeout));
		}

		// Bound to the current thread, because the callable runs on the caller's thread, not on a
		// pool.
		ThreadTimeout threadTimeout = ThreadTimeout.of(Thread.currentThread(), timeout, timeoutUnit);
		runningItems.put(threadTimeout.getThreadId(), threadTimeout);
		//notify the monitor that it has new items if necessary
		synchronized (monitor)
		{
			monitor.notify();
		}

		try
		{
			// A null result from the callable becomes an empty Optional.
			return Optional.ofNullable(callable.call());
		}
		catch(RuntimeException re)
		{
			// An InterruptedException wrapped as the cause of a RuntimeException is reported the
			// same way as a direct one.
			if(re.getCause() instanceof InterruptedException)
			{
				throw new TimeoutException();
			}
			else
			{
				throw re;
			}
		}
		catch(InterruptedException ie)
		{
			throw new TimeoutException();
		}
		finally
		{
			// ensure it is synchronized before we go about modifying it
			synchronized (threadTimeout)
			{
				// Marking the item complete before removing it, under its lock, keeps the watcher
				// from timing out a call that has already finished.
				threadTimeout.complete();
				runningItems.remove(threadTimeout.getThreadId());
			}
		}
	}
}
