package org.dorvitor.container.impl;

import org.dorvitor.container.IResolutionCache;
import org.dorvitor.request.IRequest;
import org.dorvitor.urii.IResolution;

/**
 * The kernel's resolution cache until a caller sets one: it keeps nothing.
 */
public class NullResolutionCache implements IResolutionCache
  {
  public void clear()
    {
    }

  public Object[] getResolution(IRequest aRequest)
    {
    // Always the "nothing cached" answer; no two-element array is ever returned.
    return null;
    }

  public void putResolution(IRequest aRequest, int aUnresolvedScope, IResolution aResolution)
    {
    }
  }
