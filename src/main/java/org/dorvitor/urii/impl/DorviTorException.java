package org.dorvitor.urii.impl;

import java.io.IOException;
import java.io.Writer;

import org.dorvitor.urii.IDorviTorException;

/**
 * An exception with an id; Utils.throwableToString renders it with at most the trace depth of
 * Java stack lines.
 */
public class DorviTorException extends IDorviTorException
  {
  private static final long serialVersionUID = 1L;
  /**
   * Shared by every thread. The kernel configuration sets it: javastack 2 gives two stack lines,
   * and an unset value gives 4 again.
   */
  private static int sTraceDepth = 4;
  /**
   * Fixed at construction; Utils.throwableToString writes it as the id element.
   */
  private final String mId;

  public DorviTorException(String aId)
    {
    this(aId, null, null);
    }

  public DorviTorException(String aId, String aMessage)
    {
    this(aId, aMessage, null);
    }

  public DorviTorException(String aId, String aMessage, Throwable aCause)
    {
    super(aMessage, aCause);
    mId = aId;
    }

  public String getId()
    {
    return mId;
    }

  /**
   * A depth of 0 or less writes no stack lines, because the loop in throwableToString stops at
   * once.
   */
  public static void setTraceDepth(int aDepth)
    {
    sTraceDepth = aDepth;
    }

  public static int getTraceDepth()
    {
    return sTraceDepth;
    }

  /**
   * Subclasses write their own fields; this class has none beyond the id and message.
   */
  public void writeAdditionalFieldsAsXML(Writer aWriter, int aIndent) throws IOException
    {
    }
  }
