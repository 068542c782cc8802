package org.dorvitor.container.config;

/**
 * Told of each configuration the kernel is given.
 */
public interface IConfigurationListener
  {
  /**
   * Also called once on registration if the kernel already has a configuration.
   */
  void configurationChanged(IConfiguration aConfiguration);
  }
