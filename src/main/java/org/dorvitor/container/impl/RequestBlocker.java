package org.dorvitor.container.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds external requests back while the kernel is not running. Blocked from the start, since a
 * kernel begins stopped.
 */
public class RequestBlocker
  {
  private boolean mBlocked = true;
  private final Set<Object> mInterrupted = new HashSet<Object>();
  /**
   * Counts the check calls of each transport that are waiting; a key exists only while one or more
   * calls wait.
   */
  private final Map<Object, Integer> mWaiting = new HashMap<Object, Integer>();

  public synchronized void block()
    {
    mBlocked = true;
    }

  /**
   * Lets every waiter go on.
   */
  public synchronized void clear()
    {
    mBlocked = false;
    notifyAll();
    }

  /**
   * Waits while blocked; leaves with InterruptedException once aTransport is interrupted.
   */
  public synchronized void check(Object aTransport) throws InterruptedException
    {
    if (!mBlocked)
      {
      return;
      }
    Integer count = mWaiting.get(aTransport);
    // Counted before waiting, so releaseInterrupted can see this waiter.
    mWaiting.put(aTransport, count == null ? 1 : count + 1);
    try
      {
      while (mBlocked)
        {
        // Tested before each wait, so a transport that is already interrupted fails at once.
        if (mInterrupted.contains(aTransport))
          {
          // A signal to the caller; the thread's own interrupt status is not involved.
          throw new InterruptedException();
          }
        wait();
        }
      }
    finally
      {
      count = mWaiting.remove(aTransport);
      // Never null here, since the count was put before waiting.
      if (count > 1)
        {
        mWaiting.put(aTransport, count - 1);
        }
      // Wakes releaseInterrupted, which waits for counts to reach zero.
      notifyAll();
      }
    }

  public synchronized void interrupt(Object aTransport)
    {
    mInterrupted.add(aTransport);
    notifyAll();
    }

  /**
   * Waits until the waiters of interrupted transports have left, then ends the marks so that
   * later requests of those transports wait again.
   */
  public synchronized void releaseInterrupted()
    {
    boolean waiting = true;
    while (waiting)
      {
      waiting = false;
      for (Object transport : mInterrupted)
        {
        waiting |= mWaiting.containsKey(transport);
        }
      if (waiting)
        {
        try
          {
          wait();
          }
        catch (InterruptedException e)
          {
          Thread.currentThread().interrupt();
          // The marks are cleared anyway. Any remaining waiters of those transports then wait
          // again until the blocker is cleared.
          break;
          }
        }
      }
    mInterrupted.clear();
    }
  }
