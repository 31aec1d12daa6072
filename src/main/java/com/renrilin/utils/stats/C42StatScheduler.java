/*
 * Runs the periodic compute for all scheduled stat groups on one shared daemon thread. Groups are
 * therefore computed one after another, and the thread never keeps the JVM alive.
 */
package com.renrilin.utils.stats;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Static class for scheduling recurring computation of stat groups.
 *
 */
public class C42StatScheduler {

  private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, C42StatScheduler.class.getSimpleName());
    t.setDaemon(true);
    return t;
  });

  public static ScheduledFuture<?> scheduleRepeating(C42StatAggregator aggregator, C42StatGroup statGroup, long intervalMs) {
    // With a fixed delay, the next run starts intervalMs after the previous run finishes, and the
    // first run waits one full interval. The returned future lets the caller cancel the job.
    return scheduler.scheduleWithFixedDelay(() -> aggregator.computeNow(statGroup.getGroupKey()),
        intervalMs, intervalMs, TimeUnit.MILLISECONDS);
  }

}
