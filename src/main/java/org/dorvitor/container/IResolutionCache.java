package org.dorvitor.container;

import org.dorvitor.request.IRequest;
import org.dorvitor.urii.IResolution;

/**
 * Cache of resolutions, looked up by request.
 */
public interface IResolutionCache
  {
  /**
   * Cleared at every kernel start, together with the representation cache.
   */
  void clear();

  /**
   * Returns null when nothing is cached, else [0] the IResolution and [1] an Integer unresolved
   * scope.
   */
  Object[] getResolution(IRequest aRequest);

  void putResolution(IRequest aRequest, int aUnresolvedScope, IResolution aResolution);
  }
