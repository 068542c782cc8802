package org.dorvitor.util;

import java.io.IOException;
import java.io.StringWriter;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.ILogger;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.impl.MetaImpl;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.urii.impl.DorviTorError;
import org.dorvitor.urii.impl.DorviTorException;

public class Utils
  {
  /**
   * An exception whose message is the logger's text for aMessageKey and aArgs.
   */
  public static DorviTorException createFormattedException(String aId, String aMessageKey, ILogger aLogger, Object... aArgs)
    {
    // The id and the message key are separate here; generateException uses the id as its key.
    return new DorviTorException(aId, aLogger.format(aMessageKey, aArgs));
    }

  /**
   * An exception whose message is the kernel logger's text for aId.
   */
  public static DorviTorException generateException(IKernel aKernel, String aId, Throwable aCause)
    {
    // The id doubles as the logger's message key.
    return new DorviTorException(aId, aKernel.getLogger().format(aId), aCause);
    }

  public static IResponse generateExceptionResponse(IRequest aRequest, IKernel aKernel, String aId)
    {
    return generateExceptionResponse(aRequest, generateException(aKernel, aId, null));
    }

  /**
   * An always-expired response carrying aException.
   */
  public static IResponse generateExceptionResponse(IRequest aRequest, Exception aException)
    {
    // The EXPIRED meta marks the failure response as expired from the start.
    return new ResponseImpl(aRequest, aException, MetaImpl.EXPIRED);
    }

  /**
   * Renders aThrowable and each of its causes as an "ex" element: id, message, the additional
   * fields and at most the trace depth of Java stack lines.
   */
  public static String throwableToString(Throwable aThrowable)
    {
    // 512 is only an initial buffer size.
    StringWriter writer = new StringWriter(512);
    try
      {
      for (Throwable th = aThrowable; th != null; th = th.getCause())
        {
        writer.write("<ex>\n");
        String id;
        // IDorviTorException is checked first, so a DorviTorException writes its stored id.
        if (th instanceof IDorviTorException)
          {
          id = ((IDorviTorException)th).getId();
          }
        else if (th instanceof DorviTorError)
          {
          id = ((DorviTorError)th).getId();
          }
        else
          {
          id = th.getClass().getName();
          }
        XMLUtils.writeElement(writer, "id", id, 2);
        XMLUtils.writeElement(writer, "message", th.getMessage(), 2);
        // Only these two classes write additional fields; any other throwable writes just id,
        // message and stack.
        if (th instanceof DorviTorException)
          {
          ((DorviTorException)th).writeAdditionalFieldsAsXML(writer, 2);
          }
        else if (th instanceof DorviTorError)
          {
          ((DorviTorError)th).writeAdditionalFieldsAsXML(writer, 2);
          }
        StackTraceElement[] trace = th.getStackTrace();
        // At most the trace depth lines per cause; for example, depth 4 and a 30-frame trace write
        // 4 stack elements.
        for (int i = 0; i < trace.length && i < DorviTorException.getTraceDepth(); i++)
          {
          XMLUtils.writeElement(writer, "stack", trace[i].toString(), 2);
          }
        writer.write("</ex>\n");
        }
      }
    catch (IOException e)
      {
      // a StringWriter does not throw
      }
    return writer.toString();
    }
  }
