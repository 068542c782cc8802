/*
 * Holds response metadata values that are set once in the constructor and returned unchanged by
 * the getters.
 */
package org.dorvitor.scheduler;

import org.dorvitor.request.IExpiry;
import org.dorvitor.request.IRequestResponseFields;

public class InternalResponseMeta extends IInternalResponseMeta {

	public InternalResponseMeta(IExpiry aExpiry, IRequestResponseFields aUserMeta, int aUnresolvedScope,
			int aResolvedScope, int aLocalCost, int aTotalCost, IInternalResponseMeta[] aCostDeterminants, int aCostDeterminantsLength, IExpiry[] aExpiryDeterminants ) {
		super(aExpiry,aUserMeta);
		
        mUnresolvedScope = aUnresolvedScope;
        mResolvedScope = aResolvedScope;
        mLocalCost = aLocalCost;
        // The arrays are stored by reference, so the getters return the caller's own arrays and
        // any later change to them shows through.
        mCostDeterminants = aCostDeterminants;
        // The length is kept as given; it is not derived from the array's length or checked
        // against it.
        mCostDeterminantsLength = aCostDeterminantsLength;
        mTotalCost = aTotalCost;
        mExpiryDeterminants = aExpiryDeterminants;
        
	}
	
	public int getUnresolvedScope() {
		return mUnresolvedScope;
	}

	public int getResolvedScope() {
		return mResolvedScope;
	}

	public int getLocalCost() {
		return mLocalCost;
	}

	public int getTotalCost() {
		return mTotalCost;
	}
		
	public IInternalResponseMeta[] getCostDeterminants() {
		return mCostDeterminants;
	}

	public IExpiry[] getExpiryDeterminants() {
		return mExpiryDeterminants;
	}

	@Override
	public int getCostDeterminantsLength() {
		return mCostDeterminantsLength;
	}
	
	private int mLocalCost;
	private int mTotalCost;
	private IInternalResponseMeta[] mCostDeterminants;
	private int mCostDeterminantsLength;
	private IExpiry[] mExpiryDeterminants;
    private int mUnresolvedScope;
    private int mResolvedScope;
}
