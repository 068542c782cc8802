package org.dorvitor.urii;

import org.dorvitor.request.IAsyncRequestee;

/**
 * Requests reach an endpoint the way they reach any asynchronous requestee.
 */
public interface IEndpoint extends IAsyncRequestee
  {
  /**
   * False makes the scheduler run one request at a time on this endpoint.
   */
  boolean isThreadSafe();
  }
