package org.dorvitor.request.impl;

import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/**
 * One level of a request's scope.
 */
public class RequestScopeLevelImpl implements IRequestScopeLevel
  {
  private final ISpace mSpace;
  private final IRequestScopeLevel mParent;
  private final boolean mDurable;

  public RequestScopeLevelImpl(ISpace aSpace, IRequestScopeLevel aParent)
    {
    // A level built through here is never durable.
    this(aSpace, aParent, false);
    }

  private RequestScopeLevelImpl(ISpace aSpace, IRequestScopeLevel aParent, boolean aDurable)
    {
    mSpace = aSpace;
    mParent = aParent;
    mDurable = aDurable;
    }

  /**
   * A durable level stays in the scope the endpoint sees when resolution passes it.
   */
  public static IRequestScopeLevel createDurableScopeLevel(ISpace aSpace, IRequestScopeLevel aParent)
    {
    return new RequestScopeLevelImpl(aSpace, aParent, true);
    }

  /**
   * A level with aLevel's space and durability whose parent is aParent.
   */
  public static IRequestScopeLevel appendScopeLevel(IRequestScopeLevel aLevel, IRequestScopeLevel aParent)
    {
    // Copies a single level. aLevel's own parent chain is dropped in favour of aParent, so
    // rebuilding a chain means calling this level by level.
    return new RequestScopeLevelImpl(aLevel.getSpace(), aParent, aLevel.isDurable());
    }

  public ISpace getSpace()
    {
    return mSpace;
    }

  public IRequestScopeLevel getParent()
    {
    return mParent;
    }

  public boolean isDurable()
    {
    return mDurable;
    }

  public int getDepth()
    {
    int depth = 0;
    // Walks the whole chain on every call. A level with a null parent gives 1, so the result is
    // never 0.
    for (IRequestScopeLevel level = this; level != null; level = level.getParent())
      {
      depth++;
      }
    return depth;
    }
  }
