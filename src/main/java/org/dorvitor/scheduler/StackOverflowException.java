/*
 * Reports that request nesting passed a maximum depth, and builds its message on demand by walking
 * from the failing request state up through each parent, one short line per request.
 */
package org.dorvitor.scheduler;

import org.dorvitor.container.IMessages;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.urii.impl.DorviTorException;

public class StackOverflowException extends DorviTorException
{
  private static final long serialVersionUID = 2409193303767333368L;
  private final IRequestState mRequestState;
  private final IMessages mMessages;
  private final int mMaxDepth;

  public StackOverflowException(IMessages aMessages, int aMaxDepth, IRequestState aRequestState)
  {
    // getMessage below builds its own text, so this key-only base message is not what it returns.
    super(aMessages.format("EX_STACK_DEPTH"), null);
    mRequestState = aRequestState;
    mMaxDepth = aMaxDepth;
    mMessages=aMessages;
  }
  
  @Override
  public String getMessage()
  {
    StringBuilder sb = new StringBuilder();
    
    sb.append(mMessages.format("MSG_STACK_DEPTH",mMaxDepth));
    
    IRequestState rs = mRequestState;
    // Assumes a non-null starting state; the loop stops once getParent returns null.
    do
    {
      sb.append("\n\t");
      sb.append(RequestFactory.toShortString(rs.getRequestIn()));
    }
    while ( (rs = rs.getParent()) != null);
    
    return sb.toString();
  }
}
