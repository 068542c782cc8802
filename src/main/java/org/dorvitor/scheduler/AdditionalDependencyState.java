/*
 * Presents an already-produced response as a request state that reports itself complete from
 * construction. The constructor derives the state's metadata once. Every lifecycle call does
 * nothing, and the request, parent and root getters return null, so callers cannot navigate from
 * this state.
 */
package org.dorvitor.scheduler;

import org.dorvitor.request.IExpiry;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.IResponseMeta;

public class AdditionalDependencyState implements IRequestState
{
    private final IInternalResponseMeta mMeta;

    public AdditionalDependencyState(IResponse newDependency)
    {
        IResponseMeta rmeta = newDependency.getMeta();

        // Scope starts at Integer.MAX_VALUE so it limits nothing unless narrowed below. Cost stays
        // 0 when the metadata is not internal.
        int totalScope = Integer.MAX_VALUE , totalCost = 0;
        IExpiry[] expDeterminants;
        if (rmeta instanceof IInternalResponseMeta)
        {
            IInternalResponseMeta internal = (IInternalResponseMeta)rmeta;
            totalCost = internal.getTotalCost();
            expDeterminants = internal.getExpiryDeterminants();

            // without a representation the dependency's scope constrains the result
            if (newDependency.getRepresentation() == null)
            {
                // Takes the tighter of the two scopes, e.g. unresolved 5 and resolved 3 gives 3.
                totalScope = Math.min(internal.getUnresolvedScope(), internal.getResolvedScope());
            }
        }
        else
        {
            // Plain metadata has no determinant list, so its own expiry becomes the only one.
            expDeterminants = new IExpiry[]{rmeta.getExpiry()};
        }
        // The same value fills both scope slots and both cost slots.
        mMeta = new InternalResponseMeta(rmeta.getExpiry(), rmeta.getUserMetaData(),
                                         totalScope, totalScope, totalCost, totalCost,
                                         IInternalResponseMeta.NONE, 0, expDeterminants);
    }

    public void declareSubrequestIssue(IRequestState subState)
    {
        // ignore
    }

    public void declareSubrequestResponse(IRequestState subState)
    {
        // ignore
     }

    public IRequest getRequestIn()
    {
        return null;
    }

    public IRequestState getParent()
    {
        return null;
    }

    public RootState getRoot()
    {
        return null;
    }

    public void resumeTimer()
    {
        // ignore
    }

    public void processRequest()
    {
        // already complete: nothing to run
    }

    public boolean isComplete()
    {
        return true;
    }

    public IInternalResponseMeta getResponseMeta()
    {
        return mMeta;
    }
}
