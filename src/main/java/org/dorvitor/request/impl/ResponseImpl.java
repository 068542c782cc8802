/*
 * Immutable holder of a request, its representation and meta-data; the representation may be null
 * or an exception.
 */
package org.dorvitor.request.impl;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.IResponseMeta;

public class ResponseImpl implements IResponse
  {
  private final IRequest mRequest;
  private final Object mRepresentation;
  private final IResponseMeta mMeta;

  public ResponseImpl(IRequest aRequest, Object aRepresentation, IResponseMeta aMeta)
    {
    mRequest = aRequest;
    mRepresentation = aRepresentation;
    mMeta = aMeta;
    }

  public IRequest getRequest()
    {
    return mRequest;
    }

  public Object getRepresentation()
    {
    return mRepresentation;
    }

  public IResponseMeta getMeta()
    {
    return mMeta;
    }
  }
