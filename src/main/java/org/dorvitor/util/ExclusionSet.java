package org.dorvitor.util;

import java.util.HashSet;

/**
 * What a resolve walk has excluded; the spaces fill it.
 */
public class ExclusionSet extends HashSet<Object>
  {
  private static final long serialVersionUID = 1L;

  /**
   * The capacity is only a sizing hint; the set grows as the spaces add to it.
   */
  public ExclusionSet(int aCapacity)
    {
    super(aCapacity);
    }
  }
