/*
 * Reports the same fixed value every period whatever the elapsed time, and rejects updates with
 * UnsupportedOperationException.
 */
package com.renrilin.utils.stats;

/**
 * Emit an arbitrary constant as a stat.
 *
 */
class C42StatConstant extends C42Stat<Number> {

  private final double value;

  C42StatConstant() {
    this(1E6);
  }

  C42StatConstant(double value) {
    this.value = value;
  }
  
  @Override
  public void update(Number newValue) {
    throw new UnsupportedOperationException("This stat is static; you don't feed data packets into it.");
  }
  
  @Override
  double computeAndReset(long millisSinceLastCompute) {
    // Nothing is reset, so every compute returns this value.
    return value;
  }

}
