/*
 * Compares versions; each method tests this version against aOther.
 */
package org.dorvitor.urii;

public interface IVersion
  {
  boolean isLessThan(IVersion aOther);

  boolean isLessOrEqualThan(IVersion aOther);

  boolean isGreaterOrEqualThan(IVersion aOther);
  }
