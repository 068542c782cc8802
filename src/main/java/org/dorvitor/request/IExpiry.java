package org.dorvitor.request;

/**
 * The time is passed in, so one reading can test a whole tree of determinants against the same
 * moment.
 */
public interface IExpiry
  {
  /**
   * @param aNow absolute time in milliseconds
   */
  boolean isExpired(long aNow);
  }
