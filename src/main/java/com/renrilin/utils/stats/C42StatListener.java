package com.renrilin.utils.stats;

/**
 * Listener interface for the Stats Aggregator.
 *
 */
@FunctionalInterface
public interface C42StatListener {

  /**
   * values[i] belongs to statGroup.getStatNames().get(i).
   */
  public void handle(C42StatGroup statGroup, double[] values);

}
