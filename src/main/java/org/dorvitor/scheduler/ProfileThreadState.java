/*
 * Runs a fixed CPU workload on whichever thread calls processRequest, one run per request. work
 * adds a permit that lets the loop do one run, waitForWork blocks until a run finishes, and
 * release sets the stop flag and adds a permit so the waiting loop wakes and exits.
 */
package org.dorvitor.scheduler;

import java.util.concurrent.Semaphore;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;

/**
 * Request state that runs a fixed busy workload on demand for profiling.
 *
 */
public class ProfileThreadState implements IRequestState {

	private Thread mThread;
    private boolean mReleased;
    private Semaphore mWorkRequests = new Semaphore(0);
    private Semaphore mWorkDone = new Semaphore(0);
    public int mK;

	/* (non-Javadoc)
     * @see org.dorvitor.scheduler.IRequestState#processRequest()
	 */
	public void processRequest() {
    	mThread = Thread.currentThread();
        try {
            while (!mReleased) {
                // An interrupt while waiting here throws InterruptedException, which the empty
                // catch below turns into a quiet return.
                mWorkRequests.acquire();
                // The flag is checked again after waking, so the permit added by release ends the
                // loop instead of starting a run.
                if (!mReleased)
                {
                    int k = 0;
                    // The inner loop runs i times for each i from 0 to 39999, 799,980,000 steps in
                    // all, and each step reads and writes the public field mK.
                    for (int i = 0; i < 40000; i++) {
                        for (int j = 0; j < i; j++) {
                            k = mK;
                            k += j;
                            mK = k;
                        }
                    }
                    mWorkDone.release();
                }
            }
        }
        catch (Exception e) {
        }	
     }
    
    public void release() {
        mReleased = true;
        mWorkRequests.release();		
	}	
	
    /**
     * Permits accumulate, so work may be called before processRequest starts, and each call still
     * yields one run.
     */
    public void work() {
		mWorkRequests.release();
	}

	public void waitForWork() throws InterruptedException {
        mWorkDone.acquire();	
	}

	/* (non-Javadoc)
     * @see org.dorvitor.scheduler.IRequestState#declareSubrequestIssue(org.dorvitor.scheduler.IRequestState)
	 */
	public void declareSubrequestIssue(IRequestState aSubstate) {
		
	}

	/* (non-Javadoc)
     * @see org.dorvitor.scheduler.IRequestState#declareSubrequestResponse(org.dorvitor.scheduler.IRequestState)
	 */
	public void declareSubrequestResponse(IRequestState substate) {
	}

	/* (non-Javadoc)
     * @see org.dorvitor.scheduler.IRequestState#getRequestIn()
	 */
	public IRequest getRequestIn() {
		return new RequestImpl(0,null,null,null,null,null,new RequestResponseFieldsImpl(0),new Object[]{});
	}

	/* (non-Javadoc)
     * @see org.dorvitor.scheduler.IRequestState#getRoot()
	 */
	public RootState getRoot() {
		return null;
	}

	/* (non-Javadoc)
     * @see org.dorvitor.scheduler.IRequestState#resumeTimer()
	 */
	public void resumeTimer() {
	}

	public boolean isComplete() {
		return true;
	}

	/* (non-Javadoc)
     * @see org.dorvitor.scheduler.IRequestState#getResponseMeta()
	 */
	public IInternalResponseMeta getResponseMeta() {
		return null;
	}

	public IRequestState getParent() {
		return null;
	}
}
