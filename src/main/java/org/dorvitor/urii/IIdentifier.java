package org.dorvitor.urii;

/**
 * An identifier; implementations are map keys (equals and hashCode) and printable (toString).
 */
public interface IIdentifier
  {
  }
