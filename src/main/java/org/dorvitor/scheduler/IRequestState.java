package org.dorvitor.scheduler;

import org.dorvitor.request.IRequest;

/**
 * Interface defining properties of the slate when a request resolves.
 *
 */
public interface IRequestState	{
	
	/**
	 * Returns the parent request state pipeline stack pointer
	 */
	IRequestState getParent();
	
	/**
	 * Returns the root of the pipeline
	 */
	RootState getRoot();
	
	/**
	 * Returns the request associated with this request state
	 * 	
	 * @return the request in
	 */
    IRequest getRequestIn();
    
    /**
     * Resume the timer on the thread clock
     */
    void resumeTimer();
    
    /**
     * Declare an issue of a subrequest to the endpoint
     * 
     * @param aSubstate pipeline pointer
     */
    void declareSubrequestIssue(IRequestState aSubstate);
    
	/**
	 * Declare a response from the subrequest to the endpoint
	 * 
	 *@param aSubstate pipeline pointer
	 */
	void declareSubrequestResponse(IRequestState aSubstate);

	/**
	 * Request resolution main method.
	 */
	void processRequest();

	/**
	 * True once this state's response meta-data is final.
	 */
	boolean isComplete();
	
	/**
	 * Returns the meta-data of this state's response; the ground and profile states return null,
	 * so callers must handle a missing value.
	 */
	IInternalResponseMeta getResponseMeta();
}
