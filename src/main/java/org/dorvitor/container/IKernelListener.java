/*
 * Callbacks the kernel makes about its traffic: external requests arriving with their transport,
 * endpoint calls and their responses with duration, cache hits and resolution failures. Each
 * passes the root request along with the requests involved.
 */
package org.dorvitor.container;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IResponse;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

/**
 * Monitor told of the kernel's request traffic.
 */
public interface IKernelListener
  {
  void externalRequest(IRequest aRequest, Object aTransport, ISpace aTransportSpace);

  void endpointInvoke(IRequest aRoot, IRequest aParentIn, IRequest aIn, IRequest aOut, IEndpoint aEndpoint);

  void endpointResponse(IRequest aRoot, IRequest aIn, IEndpoint aEndpoint, long aDuration, IResponse aResponse);

  void cacheHit(IRequest aRoot, IRequest aParentIn, IRequest aIn, IResponse aResponse);

  void resolutionFailure(IRequest aRoot, IRequest aParentIn, IRequest aIn, IResponse aResponse);
  }
