package org.dorvitor.util;

import org.dorvitor.request.IRequestor;
import org.dorvitor.request.IResponse;

/**
 * The requestor of a synchronous request: keeps the response for the waiting caller.
 */
public class SynchronousRequestee implements IRequestor
  {
  private IResponse mResponse;

  public synchronized void onResponse(IResponse aResponse)
    {
    mResponse = aResponse;
    notifyAll();
    }

  /**
   * Waits for the response.
   */
  public synchronized IResponse getResponse() throws InterruptedException
    {
    // The loop covers spurious wakeups; a null response never ends the wait.
    while (mResponse == null)
      {
      wait();
      }
    return mResponse;
    }
  }
