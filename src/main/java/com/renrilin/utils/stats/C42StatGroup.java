package com.renrilin.utils.stats;

import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * A group of related stat ops that should all be computed against the same period of time.
 *
 */
public class C42StatGroup {

  private final Object groupKey; // typically a String or an Object.

  private final String groupName;

  /**
   * Insertion order fixes the order of getStatNames() and of the computed value array, which
   * listeners rely on to pair names with values.
   */
  private final LinkedHashMap<String, C42Stat<?>> stats;

  private final AtomicLong lastComputeTime;

  private final AtomicBoolean computingGuard;

  C42StatGroup(Object groupKey, String groupName, C42Stat<?>... stats) {
    Preconditions.checkNotNull(groupKey, "groupKey cannot be null!");

    this.groupKey = groupKey;
    this.groupName = groupName;
    // The first computed period is measured from group construction.
    this.lastComputeTime = new AtomicLong(Time.getNowInMillis());
    this.computingGuard = new AtomicBoolean(false);
    this.stats = new LinkedHashMap<>();
    for (C42Stat<?> stat : stats) {
      // A duplicate name replaces the earlier stat but keeps the first one's position.
      this.stats.put(stat.getName(), stat);
    }
  }

  /**
   * Update the given stat.
   */
  @SuppressWarnings("unchecked")
  <T> void update(String statName, T value) {
    // The value type is not checked here. A wrong type surfaces as a ClassCastException from the
    // stat's update.
    C42Stat<T> stat = (C42Stat<T>) stats.get(statName);
    if (stat == null) {
      throw new IllegalStateException("No stat found for name:" + statName);
    }
    stat.update(value);
  }

  /**
   * Perform a calculation for the stats in this group.
   * This operation is protected against doubly-executing: if this operation is invoked while already computing, it will return null and take no action.
   * @return the values that were computed, or null if the operation was invoked while doubly-executing.
   */
  double[] computeNow() {
    // prevent re-entrance - the calculation rounds may take longer than the interval between computes
    if (computingGuard.compareAndSet(false, true)) {
      // Only the caller that wins compareAndSet computes. Concurrent callers get null immediately
      // rather than waiting.
      try {
        long millisSinceLastCompute = Time.getNowInMillis() - lastComputeTime.get();
        // The timestamp is recorded before the stats reset, so the next period starts at this
        // compute.
        lastComputeTime.set(Time.getNowInMillis());
        return this.compute(millisSinceLastCompute);
      } finally {
        // Released in finally so an exception from one stat does not block all later computes.
        computingGuard.set(false);
      }
    } else {
      return null;
    }
  }

  /**
   * Perform the given calculation on all of the contained stats. Used by computeNow()
   */
  @VisibleForTesting
  double[] compute(long millisSinceLastCompute) {
    // Element i belongs to the i-th stat in insertion order.
    return stats.values().stream().mapToDouble(s -> s.computeAndReset(millisSinceLastCompute)).toArray();
  }

  public String getGroupName() {
    return groupName;
  }

  public List<String> getStatNames() {
    return stats.values().stream().map(C42Stat::getName).collect(Collectors.toList());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Identity is groupKey alone, which the constructor guarantees is non-null.
    result = prime * result + ((groupKey == null) ? 0 : groupKey.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    C42StatGroup other = (C42StatGroup) obj;
    if (groupKey == null) {
      if (other.groupKey != null) {
        return false;
      }
    } else if (!groupKey.equals(other.groupKey)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "C42StatGroup [groupKey=" + groupKey + ", groupName=" + groupName + ", lastComputeTime=" + lastComputeTime
        + ", computingGuard=" + computingGuard + "]";
  }

  Object getGroupKey() {
    return this.groupKey;
  }

  int getNumStats() {
    return this.stats.size();
  }

  C42Stat<?> getStat(String statName) {
    return this.stats.get(statName);
  }

  boolean isComputing() {
    return this.computingGuard.get();
  }

  long getLastComputeTime() {
    return this.lastComputeTime.get();
  }
}
