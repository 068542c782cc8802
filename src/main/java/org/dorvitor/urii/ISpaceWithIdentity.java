package org.dorvitor.urii;

/**
 * A space the kernel can register.
 */
public interface ISpaceWithIdentity extends ISpace
  {
  /**
   * Together with getVersion this keys a registration; a second space with an equal pair is
   * refused as EX_DUPLICATE_SPACE.
   */
  IIdentifier getIdentifier();

  IVersion getVersion();

  void onDecommissionSpace();
  }
