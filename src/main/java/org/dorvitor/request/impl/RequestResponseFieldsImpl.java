/*
 * Named fields kept in a HashMap, used for both request headers and response user meta-data.
 */
package org.dorvitor.request.impl;

import java.util.HashMap;
import java.util.Map;

import org.dorvitor.request.IRequestResponseFields;

public class RequestResponseFieldsImpl implements IRequestResponseFields
  {
  private final Map<String, Object> mFields;

  /**
   * aCapacity is only the map's initial capacity; 0 still allows any number of fields.
   */
  public RequestResponseFieldsImpl(int aCapacity)
    {
    mFields = new HashMap<String, Object>(aCapacity);
    }

  public Object getValue(String aName)
    {
    return mFields.get(aName);
    }

  /**
   * Replaces any earlier value for the name.
   */
  public void put(String aName, Object aValue)
    {
    mFields.put(aName, aValue);
    }
  }
