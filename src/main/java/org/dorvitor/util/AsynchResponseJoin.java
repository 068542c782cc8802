package org.dorvitor.util;

import org.dorvitor.request.IResponse;

/**
 * Captures a response that arrives while a request is being issued.
 */
public class AsynchResponseJoin
  {
  private boolean mAccepting = true;
  private IResponse mResponse;

  /**
   * True while capturing: the response is kept for stopCapture.
   */
  public synchronized boolean acceptResponse(IResponse aResponse)
    {
    // A second response that arrives while accepting replaces the first.
    if (mAccepting)
      {
      mResponse = aResponse;
      }
    return mAccepting;
    }

  public synchronized boolean isAccepting()
    {
    return mAccepting;
    }

  /**
   * Ends capture; returns the kept response or null.
   */
  public synchronized IResponse stopCapture()
    {
    // Once false it stays false: later acceptResponse calls keep nothing and return false.
    mAccepting = false;
    return mResponse;
    }
  }
