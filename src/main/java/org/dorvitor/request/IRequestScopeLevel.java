package org.dorvitor.request;

import org.dorvitor.urii.ISpace;

/**
 * One level of a request's scope: a space and the levels after it.
 */
public interface IRequestScopeLevel
  {
  ISpace getSpace();

  /**
   * The next level, or null past the last one.
   */
  IRequestScopeLevel getParent();

  /**
   * appendScopeLevel copies this flag, so durability survives when the chain is rebuilt.
   */
  boolean isDurable();

  /**
   * The number of levels from this one to the end.
   */
  int getDepth();
  }
