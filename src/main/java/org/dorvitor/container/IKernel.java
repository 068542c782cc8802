package org.dorvitor.container;

/**
 * What the request states, exceptions and utilities need from the kernel.
 */
public interface IKernel
  {
  ILogger getLogger();

  IKernelListener getKernelListener();

  IRepresentationCache getRepresentationCache();

  IResolutionCache getResolutionCache();

  /**
   * Null until setConfiguration has run, which also replaces any timer set earlier.
   */
  ITimer getTimer();
  }
