/*
 * Default listener whose methods all have empty bodies, so the kernel can report events without
 * checking for a missing listener. Setting a real listener replaces it.
 */
package org.dorvitor.container.impl;

import org.dorvitor.container.IKernelListener;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IResponse;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

/**
 * The kernel's monitor until a caller sets one: it ignores every event.
 */
public class NullKernelListener implements IKernelListener
  {
  /**
   * Nothing is kept or forwarded; the arguments are dropped.
   */
  public void externalRequest(IRequest aRequest, Object aTransport, ISpace aTransportSpace)
    {
    }

  public void endpointInvoke(IRequest aRoot, IRequest aParentIn, IRequest aIn, IRequest aOut, IEndpoint aEndpoint)
    {
    }

  public void endpointResponse(IRequest aRoot, IRequest aIn, IEndpoint aEndpoint, long aDuration, IResponse aResponse)
    {
    }

  public void cacheHit(IRequest aRoot, IRequest aParentIn, IRequest aIn, IResponse aResponse)
    {
    }

  public void resolutionFailure(IRequest aRoot, IRequest aParentIn, IRequest aIn, IResponse aResponse)
    {
    }
  }
