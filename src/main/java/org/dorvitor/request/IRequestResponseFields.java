package org.dorvitor.request;

/**
 * Named fields: a request's headers or a response's user meta-data.
 */
public interface IRequestResponseFields
  {
  /**
   * RequestResponseFieldsImpl returns null for an absent name, and getPriority treats that as
   * unset.
   */
  Object getValue(String aName);
  }
