package org.dorvitor.container;

/**
 * Told when the registered spaces have changed.
 */
public interface ISpaceListener
  {
  /**
   * Called at kernel start, once for all registration changes made while stopped.
   */
  void spaceChanged();
  }
