/*
 * Pairs a thread with an absolute deadline so that a watcher can check whether the thread has run
 * too long and interrupt it. The deadline is fixed once, at construction, from the current clock.
 * Completion is a separate flag that the watched work sets through complete().
 */
package com.renrilin.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadTimeout implements ITimeoutable
{
    private final Thread thread;
    private final long timeoutTime;
    private final AtomicBoolean complete;

    public static ThreadTimeout of( Thread thread, long timeout, TimeUnit timeUnit )
    {
        return new ThreadTimeout( thread, timeout, timeUnit );
    }

    private ThreadTimeout( Thread thread, long timeout, TimeUnit timeUnit )
    {
        this.thread = thread;
        // The deadline is in milliseconds; of(t, 5, SECONDS) created at clock value 1000 gives
        // 6000.
        this.timeoutTime = Time.getNowInMillis() + timeUnit.toMillis( timeout );
        this.complete = new AtomicBoolean( false );
    }

    public Thread getThread()
    {
        return thread;
    }

    public long getThreadId()
    {
        return thread.getId();
    }

    public long getTimeoutTime()
    {
        return timeoutTime;
    }

    @Override
    public boolean timeout()
    {
        // This only interrupts; the thread stops only if its own code reacts to the interrupt.
        thread.interrupt();
        return true;
    }

    @Override
    public boolean timeoutExceeded()
    {
        // The check is strict: at exactly 6000 in the example above, the deadline is not yet
        // exceeded.
        return timeoutTime < Time.getNowInMillis();
    }

    @Override
    public void complete()
    {
        // compareAndSet makes repeated calls harmless, and timeout() does not consult this flag.
        complete.compareAndSet( false, true );
    }

    @Override
    public boolean hasCompleted()
    {
        return complete.get();
    }
}
