package org.dorvitor.container.config;

/**
 * The caller's settings; each getter returns its default when the key is not set.
 */
public interface IConfiguration
  {
  String getString(String aKey, String aDefault);

  boolean getBoolean(String aKey, boolean aDefault);

  int getInt(String aKey, int aDefault);

  /**
   * The kernel reads dorvitor.scheduler.thread.timeout through this, in milliseconds, default
   * 1000.
   */
  long getLong(String aKey, long aDefault);
  }
