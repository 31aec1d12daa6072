package com.renrilin.utils.stats;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * For stats that can be keyed by an object, this aggregator can bucket and accumulate stats per-object, and periodically publish them.
 *
 */
public class C42StatAggregator {

  // concurrent map for thread-safe access.
  private final Map<Object, C42StatGroup> statGroups = new ConcurrentHashMap<>();
  /**
   * Listeners are fixed at construction and notified in the given order.
   */
  private final ImmutableList<C42StatListener> listeners;

  /**
   * Without listeners given, results go to the log.
   */
  public C42StatAggregator() {
    this(new C42StatLogger());
  }

  public C42StatAggregator(C42StatListener... listeners) {
    this.listeners = ImmutableList.copyOf(listeners);
  }

  /**
   * Interval 0 means results are produced only by explicit computeNow calls.
   */
  public void addGroupNoSchedule(String groupName, C42Stat<?>... stats) {
    addGroup(groupName, groupName, 0, stats);
  }

  public void addGroup(String groupName, long computeAndResetIntervalMs, C42Stat<?>... stats) {
    addGroup(groupName, groupName, computeAndResetIntervalMs, stats);
  }

  /**
   * A group added under an existing key replaces the earlier group in the map.
   */
  public void addGroup(Object groupKey, String groupName, long computeAndResetIntervalMs, C42Stat<?>... stats) {
    // create the group
    C42StatGroup statGroup = new C42StatGroup(groupKey, groupName, stats);
    addGroup(statGroup);

    // schedule a recurring job to gather this group's statistics + report them.
    if (computeAndResetIntervalMs > 0) {
      // The task looks the group up by key on every run. After removeGroup the next run throws,
      // and the executor stops repeating it.
      C42StatScheduler.scheduleRepeating(this, statGroup, computeAndResetIntervalMs);
    }
  }
  
	public void removeGroup(Object groupKey) {
		statGroups.remove(groupKey);
	}

  /**
   * Update the named stat in the given group.
   */
  public <T> void update(Object groupKey, String statName, T value) {
    C42StatGroup statGroup = statGroups.get(groupKey);
    if (statGroup == null) {
      // Unknown keys throw instead of creating a group on the fly.
      throw new IllegalStateException("No statGroup found for key:" + groupKey);
    }

    statGroup.update(statName, value);
  }

  public void computeNow(Object groupKey) {
    C42StatGroup statGroup = statGroups.get(groupKey);
    if (statGroup == null) {
      throw new IllegalStateException("No statGroup found for key:" + groupKey);
    }
    double[] values = statGroup.computeNow();
    this.notifyListeners(statGroup, values);
  }

  private void notifyListeners(C42StatGroup statGroup, double[] values) {
    // Null means the group was already computing, so listeners are skipped for this call.
    if (values != null) {
      // notify each listener singularly
      for (C42StatListener listener : listeners) {
        // An exception from a listener propagates and skips the listeners after it.
        listener.handle(statGroup, values);
      }
    }
  }

  @VisibleForTesting
  void addGroup(C42StatGroup statGroup) {
    statGroups.put(statGroup.getGroupKey(), statGroup);
  }

  C42StatGroup getGroup(Object groupKey) {
    return statGroups.get(groupKey);
  }

}
