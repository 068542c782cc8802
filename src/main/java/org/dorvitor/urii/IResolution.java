package org.dorvitor.urii;

import org.dorvitor.request.IRequestScopeLevel;

/**
 * A space's answer to a resolve request.
 */
public interface IResolution
  {
  IEndpoint getEndpoint();

  /**
   * This identifies the endpoint returned by getEndpoint and can serve as a map key.
   */
  IIdentifier getEndpointIdentifier();

  /**
   * The scope the endpoint receives the request with.
   */
  IRequestScopeLevel getScope();
  }
