package org.dorvitor.container;

/**
 * Turns a message key and its arguments into text.
 */
public interface IMessages
  {
  /**
   * The kernel passes keys such as KERNEL_START, with product, major and minor as arguments.
   */
  String format(String aKey, Object... aArgs);
  }
