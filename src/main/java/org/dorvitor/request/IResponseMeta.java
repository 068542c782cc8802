/*
 * Expiry and user meta-data attached to a response.
 */
package org.dorvitor.request;

public interface IResponseMeta
  {
  IExpiry getExpiry();

  /**
   * Never null.
   */
  IRequestResponseFields getUserMetaData();
  }
