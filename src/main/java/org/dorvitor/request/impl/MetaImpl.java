package org.dorvitor.request.impl;

import org.dorvitor.request.IExpiry;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IResponseMeta;

/**
 * A response's expiry and user meta-data.
 */
public class MetaImpl implements IResponseMeta
  {
  /** Always expired, with empty user meta-data. */
  public static final MetaImpl EXPIRED = new MetaImpl(ExpiryFactory.getAlwaysExpired(), new RequestResponseFieldsImpl(0));

  /** Dependent with no determinants yet, with empty user meta-data. */
  public static final MetaImpl DEPENDENT_EXPIRY = new MetaImpl(ExpiryFactory.getDependentExpiry(new IExpiry[0]), new RequestResponseFieldsImpl(0));

  private final IExpiry mExpiry;
  private final IRequestResponseFields mUserMetaData;

  /**
   * Both references are stored as given. DEPENDENT_EXPIRY has no determinants, so its expiry never
   * reports expired. Each constant holds one user meta-data object, which every caller of that
   * constant sees.
   */
  public MetaImpl(IExpiry aExpiry, IRequestResponseFields aUserMetaData)
    {
    mExpiry = aExpiry;
    mUserMetaData = aUserMetaData;
    }

  public IExpiry getExpiry()
    {
    return mExpiry;
    }

  public IRequestResponseFields getUserMetaData()
    {
    return mUserMetaData;
    }
  }
