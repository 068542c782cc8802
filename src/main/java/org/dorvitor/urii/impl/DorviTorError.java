package org.dorvitor.urii.impl;

import java.io.IOException;
import java.io.Writer;

/**
 * An error wrapping its cause, rendered like DorviTorException.
 */
public class DorviTorError extends Error
  {
  private static final long serialVersionUID = 1L;

  /**
   * Carries only the cause; the message comes from that cause.
   */
  public DorviTorError(Throwable aCause)
    {
    super(aCause);
    }

  /**
   * The same for every instance; Utils.throwableToString writes it as the id element.
   */
  public String getId()
    {
    return "DorviTorError";
    }

  /**
   * Subclasses write their own fields; this class has none beyond the id.
   */
  public void writeAdditionalFieldsAsXML(Writer aWriter, int aIndent) throws IOException
    {
    }
  }
