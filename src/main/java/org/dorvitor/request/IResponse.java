/*
 * A representation paired with its request and meta-data.
 */
package org.dorvitor.request;

public interface IResponse
  {
  IRequest getRequest();

  Object getRepresentation();

  IResponseMeta getMeta();
  }
