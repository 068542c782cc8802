/*
 * Adds the scheduler's response metadata to the expiry and user fields held by MetaImpl: scope,
 * local and total cost, and the metadata and expiries that set them. Concrete values come from
 * create, which builds an InternalResponseMeta, or from cloneWithScope, which wraps an existing
 * instance and replaces only its scope.
 */
package org.dorvitor.scheduler;

import org.dorvitor.request.IExpiry;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.MetaImpl;

/**
 * Internal Response Meta-data.
 *
 */
public abstract class IInternalResponseMeta extends MetaImpl {
	
	/**
	 * A shared zero-length array that callers can pass when there are no cost determinants.
	 */
	public static IInternalResponseMeta[] NONE = new IInternalResponseMeta[0];

	public abstract int getUnresolvedScope();

	public abstract int getResolvedScope();

	public abstract int getLocalCost();

	public abstract int getTotalCost();	
			
	public abstract IInternalResponseMeta[] getCostDeterminants();

	public abstract int getCostDeterminantsLength();

	public abstract IExpiry[] getExpiryDeterminants();
	
	public IInternalResponseMeta(IExpiry aExpiry,IRequestResponseFields aUserMetaData) {
		super(aExpiry,aUserMetaData);
	}

	@Override
	public String toString() {
		// Reads the expiry twice, the second time to test it against the current clock, so the
		// text shows whether it has expired at the moment of printing.
		return "IInternalResponseMeta( cost="+getTotalCost()+" unresolved-scope="+getUnresolvedScope()+" resolved-scope="+getResolvedScope()+" expiry="+getExpiry().toString()+"("+getExpiry().isExpired(System.currentTimeMillis())+") )";
	}
	
	public static IInternalResponseMeta create(IExpiry aExpiry, IRequestResponseFields aUserMeta, int aUnresolvedScope,
			int aResolvedScope, int aLocalCost, int aTotalCost, IInternalResponseMeta[] aCostDeterminants, int aCostDeterminantsLength,IExpiry[] aExpiryDeterminants) {
		
		return new InternalResponseMeta(aExpiry,aUserMeta,aUnresolvedScope,aResolvedScope,aLocalCost,aTotalCost,aCostDeterminants,aCostDeterminantsLength,aExpiryDeterminants);
	}
	
	public static IInternalResponseMeta cloneWithScope(IInternalResponseMeta aOther, int aUnresolvedScope) {
		// The anonymous subclass reads every value except scope from aOther on each call rather
		// than copying it, so it reflects aOther as it is when queried.
		return new IInternalResponseMeta(aOther.getExpiry(),aOther.getUserMetaData()) {

			@Override
			public int getUnresolvedScope() {
				return aUnresolvedScope;
			}

			@Override
			public int getResolvedScope() {
				// Resolved scope gets the same value as unresolved scope; for example,
				// cloneWithScope(m, 3) answers 3 to both.
				return aUnresolvedScope;
			}

			@Override
			public int getLocalCost() {
				return aOther.getLocalCost();
			}

			@Override
			public int getTotalCost() {
				return aOther.getTotalCost();
			}

			@Override
			public IExpiry getExpiry() {
				return aOther.getExpiry();
			}

			@Override
			public IInternalResponseMeta[] getCostDeterminants() {
				return aOther.getCostDeterminants();
			}

			@Override
			public IRequestResponseFields getUserMetaData() {
				return aOther.getUserMetaData();
			}

			@Override
			public IExpiry[] getExpiryDeterminants() {
				return aOther.getExpiryDeterminants();
			}

			@Override
			public int getCostDeterminantsLength() {
				return aOther.getCostDeterminantsLength();
			}
			
		};
	}
	
}
