package org.dorvitor.urii;

/**
 * Base of the exceptions the kernel throws.
 */
public abstract class IDorviTorException extends Exception
  {
  /**
   * Exceptions are Serializable, and this fixes the stream version.
   */
  private static final long serialVersionUID = 1L;

  public IDorviTorException(String aMessage, Throwable aCause)
    {
    super(aMessage, aCause);
    }

  public abstract String getId();
  }
