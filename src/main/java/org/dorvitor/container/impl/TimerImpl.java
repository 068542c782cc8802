package org.dorvitor.container.impl;

import org.dorvitor.container.ITimer;

/**
 * The shared timer: relative time in microseconds from System.nanoTime.
 */
public class TimerImpl implements ITimer
  {
  private static final TimerImpl sInstance = new TimerImpl();

  public static TimerImpl getInstance()
    {
    return sInstance;
    }

  public long getRelativeTime()
    {
    // Integer division truncates, so 2,999 ns gives 2 microseconds. The origin of nanoTime is
    // arbitrary, so only differences between values mean anything.
    return System.nanoTime() / 1000L;
    }

  public long getRelativeTimeDivisor()
    {
    return 1000L;
    }
  }
