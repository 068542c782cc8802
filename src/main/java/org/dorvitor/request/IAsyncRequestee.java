package org.dorvitor.request;

/**
 * There is no return value, so any answer goes to aRequest.getRequestor().onResponse.
 */
public interface IAsyncRequestee
  {
  /**
   * Takes a request; its response goes to the request's requestor, now or later.
   */
  void onAsyncRequest(IRequest aRequest);
  }
