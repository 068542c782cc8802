package org.dorvitor.urii;

import org.dorvitor.request.IAsyncRequestee;

/**
 * A space: it answers resolve requests (verb 128) with an IResolution, or with a null
 * representation when it holds no endpoint for the request.
 */
public interface ISpace extends IAsyncRequestee
  {
  boolean isCommissioned();

  ClassLoader getClassLoader();
  }
