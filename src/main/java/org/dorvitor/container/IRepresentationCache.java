/*
 * Stores responses against requests and returns them for later equal requests;
 * putAdditionalUnresolvedScope adds a scope to a request's entry.
 */
package org.dorvitor.container;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponse;

/**
 * Cache of responses, looked up by request.
 */
public interface IRepresentationCache
  {
  void clear();

  IResponse get(IRequest aRequest);

  void put(IResponse aResponse, IRequest aRequest);

  void putAdditionalUnresolvedScope(IRequestScopeLevel aScope, int aUnresolvedScope, IRequest aRequest);
  }
