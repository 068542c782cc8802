/*
 * Immutable request that holds its verb, identifier, scope, requestor, wanted representation
 * class, parent, headers, values and resolved endpoint identifier. The public constructor leaves
 * the endpoint identifier null; the package-private one lets RequestFactory clone a request with a
 * new scope, requestor or endpoint identifier.
 */
package org.dorvitor.request.impl;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IRequestor;
import org.dorvitor.urii.IIdentifier;

/**
 * A request; its priority comes from the "priority" header when set, else normal (1).
 */
public class RequestImpl implements IRequest
  {
  private final int mVerb;
  private final IIdentifier mIdentifier;
  private final IRequestScopeLevel mScope;
  private final IRequestor mRequestor;
  private final Class mRepresentationClass;
  private final IRequest mParent;
  private final IRequestResponseFields mHeaders;
  /**
   * Package-private so RequestFactory clones reuse the same array.
   */
  final Object[] mValues;
  private final IIdentifier mEndpointIdentifier;

  public RequestImpl(int aVerb, IIdentifier aIdentifier, IRequestScopeLevel aScope, IRequestor aRequestor,
    Class aRepresentationClass, IRequest aParent, IRequestResponseFields aHeaders, Object[] aValues)
    {
    this(aVerb, aIdentifier, aScope, aRequestor, aRepresentationClass, aParent, aHeaders, aValues, null);
    }

  RequestImpl(int aVerb, IIdentifier aIdentifier, IRequestScopeLevel aScope, IRequestor aRequestor,
    Class aRepresentationClass, IRequest aParent, IRequestResponseFields aHeaders, Object[] aValues,
    IIdentifier aEndpointIdentifier)
    {
    mVerb = aVerb;
    mIdentifier = aIdentifier;
    mScope = aScope;
    mRequestor = aRequestor;
    mRepresentationClass = aRepresentationClass;
    mParent = aParent;
    mHeaders = aHeaders;
    mValues = aValues;
    mEndpointIdentifier = aEndpointIdentifier;
    }

  public int getVerb()
    {
    return mVerb;
    }

  public IIdentifier getIdentifier()
    {
    return mIdentifier;
    }

  public int getPriority()
    {
    // Headers must be non-null; a header whose text is not an int throws NumberFormatException,
    // and the parsed value is not range-checked.
    Object priority = mHeaders.getValue("priority");
    return priority == null ? 1 : Integer.parseInt(priority.toString());
    }

  public Object getValue(int aIndex)
    {
    // Indexes past the end give null, so a request built with no values answers null for 0; a
    // negative index throws.
    return aIndex < mValues.length ? mValues[aIndex] : null;
    }

  public IRequestResponseFields getHeaders()
    {
    return mHeaders;
    }

  public IRequestScopeLevel getRequestScope()
    {
    return mScope;
    }

  public IRequestor getRequestor()
    {
    return mRequestor;
    }

  public IRequest getParent()
    {
    return mParent;
    }

  public Class getRepresentationClass()
    {
    return mRepresentationClass;
    }

  public IIdentifier getEndpointIdentifier()
    {
    return mEndpointIdentifier;
    }

  public String toString()
    {
    // Prints the verb then the identifier, e.g. "1 hello".
    return RequestFactory.toShortString(this);
    }
  }
