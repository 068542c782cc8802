package org.dorvitor.request;

import org.dorvitor.urii.IIdentifier;

/**
 * A request: a verb on an identifier, resolved through its scope.
 */
public interface IRequest
  {
  /**
   * RequestFactory builds verb 128 for resolve requests and verb 32 for transrept requests. Other
   * values come from callers.
   */
  int getVerb();

  IIdentifier getIdentifier();

  /**
   * 0 low, 1 normal, 2 high.
   */
  int getPriority();

  Object getValue(int aIndex);

  IRequestResponseFields getHeaders();

  IRequestScopeLevel getRequestScope();

  IRequestor getRequestor();

  IRequest getParent();

  Class getRepresentationClass();

  /**
   * The identifier of the endpoint the request was resolved to, or null before resolution.
   */
  IIdentifier getEndpointIdentifier();
  }
