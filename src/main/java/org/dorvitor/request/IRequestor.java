/*
 * Receives the response to a request it issued.
 */
package org.dorvitor.request;

public interface IRequestor
  {
  void onResponse(IResponse aResponse);
  }
