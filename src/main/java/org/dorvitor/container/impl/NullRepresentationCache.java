/*
 * Cache that stores nothing: put and putAdditionalUnresolvedScope discard their input and clear
 * has nothing to remove.
 */
package org.dorvitor.container.impl;

import org.dorvitor.container.IRepresentationCache;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponse;

/**
 * The kernel's representation cache until a caller sets one: it keeps nothing.
 */
public class NullRepresentationCache implements IRepresentationCache
  {
  public void clear()
    {
    }

  public IResponse get(IRequest aRequest)
    {
    // Always a miss, so each request is computed again.
    return null;
    }

  public void put(IResponse aResponse, IRequest aRequest)
    {
    }

  public void putAdditionalUnresolvedScope(IRequestScopeLevel aScope, int aUnresolvedScope, IRequest aRequest)
    {
    }
  }
