package org.dorvitor.container;

/**
 * Monotonic relative time.
 */
public interface ITimer
  {
  /**
   * Divide by getRelativeTimeDivisor for milliseconds: 5000 units at divisor 1000 is 5 ms.
   */
  long getRelativeTime();

  /**
   * Relative-time units per millisecond.
   */
  long getRelativeTimeDivisor();
  }
