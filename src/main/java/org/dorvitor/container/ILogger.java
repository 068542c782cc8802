package org.dorvitor.container;

/**
 * The caller's logger. Levels: 0 severe, 1 warning, 2 info.
 */
public interface ILogger extends IMessages
  {
  void log(int aLevel, Object aSource, String aKey, Object[] aArgs);

  /**
   * For text already formatted, such as a stack trace; no key lookup.
   */
  void logRaw(int aLevel, Object aSource, String aText);
  }
