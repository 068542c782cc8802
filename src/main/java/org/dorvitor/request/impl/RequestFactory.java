package org.dorvitor.request.impl;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IRequestor;
import org.dorvitor.request.IResponse;
import org.dorvitor.scheduler.TraceDebugCapture;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IResolution;
import org.dorvitor.util.ExclusionSet;

/**
 * Builds the requests the scheduler issues, as clones of RequestImpl requests.
 */
public class RequestFactory
  {
  /**
   * The verb and identifier, or "null".
   */
  public static String toShortString(IRequest aRequest)
    {
    if (aRequest == null)
      {
      return "null";
      }
    return aRequest.getVerb() + " " + aRequest.getIdentifier();
    }

  public static IRequest cloneWithScope(IRequest aRequest, IRequestScopeLevel aScope)
    {
    // Keeps the original requestor and endpoint identifier, and only the scope changes.
    return cloneWithScopeAndRequestor(aRequest, aScope, aRequest.getRequestor(), aRequest.getEndpointIdentifier());
    }

  public static IRequest cloneWithScopeAndRequestor(IRequest aRequest, IRequestScopeLevel aScope,
    IRequestor aRequestor, IIdentifier aEndpointId)
    {
    // aRequest must be a RequestImpl or the cast throws. The values array is passed along, not
    // copied, so the clone and the original share it.
    return new RequestImpl(aRequest.getVerb(), aRequest.getIdentifier(), aScope, aRequestor,
      aRequest.getRepresentationClass(), aRequest.getParent(), aRequest.getHeaders(),
      ((RequestImpl)aRequest).mValues, aEndpointId);
    }

  /**
   * Verb 128 in the scope of aToResolve: [0] the request to resolve, [1] the exclusion set, [2] the
   * trace capture or null.
   */
  public static IRequest createResolveRequest(IRequest aToResolve, ExclusionSet aExcluded,
    TraceDebugCapture aDebug, IRequest aParent, IRequestor aRequestor)
    {
    // Carries aToResolve's headers, so the resolve request gets the same priority. The parent is
    // aParent, not aToResolve, and the endpoint identifier is left null.
    return new RequestImpl(128, aToResolve.getIdentifier(), aToResolve.getRequestScope(), aRequestor,
      IResolution.class, aParent, aToResolve.getHeaders(), new Object[] { aToResolve, aExcluded, aDebug });
    }

  /**
   * Verb 32 asking for aRequestIn's representation class in its scope: [0] the response to
   * convert.
   */
  public static IRequest createTransreptRequest(IRequest aRequestIn, IResponse aResponse, IRequestor aRequestor)
    {
    // aRequestIn becomes the parent and lends its headers, so the priority stays the same. The
    // endpoint identifier is null.
    return new RequestImpl(32, aRequestIn.getIdentifier(), aRequestIn.getRequestScope(), aRequestor,
      aRequestIn.getRepresentationClass(), aRequestIn, aRequestIn.getHeaders(), new Object[] { aResponse });
    }
  }
