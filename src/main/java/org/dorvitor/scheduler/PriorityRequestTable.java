/*
 * Holds request states in three priority queues and hands them to worker threads, highest priority
 * first. A semaphore counts queued entries so take can wait, and a volatile counter lets interrupt
 * make waiting take calls give up.
 */
package org.dorvitor.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This class implements a priority active request table.
 * 
 * This class is thread safe
 * 
 *
 */
public class PriorityRequestTable {

	public PriorityRequestTable() {
		mQueueMin = new ConcurrentLinkedQueue<IRequestState>();
		mQueueStd = new ConcurrentLinkedQueue<IRequestState>();
		mQueueMax = new ConcurrentLinkedQueue<IRequestState>();
		mInterruptCount = 0;
	}
	
	public void put(IRequestState aState) {
		// priorities: 0 = low, 1 = normal, 2 = high
		switch(aState.getRequestIn().getPriority()) {
			case 0:
				mQueueMin.add(aState);
				break;
			case 1:
				mQueueStd.add(aState);
				break;
			case 2:
				mQueueMax.add(aState);
				break;
			// Any other priority value is not queued, though the permit below is still released.
			default:
				break;
		}
		mSem.release();
	}

	public IRequestState take() throws InterruptedException {
		IRequestState result = null;
		// Snapshot of the counter at entry; only interrupt calls made after this point make this
		// take throw.
		int interruptCount = mInterruptCount;
		while (result == null) {
			// The wait ends after 500 ms whatever happens, so a blocked take wakes at least that
			// often to check the counter and poll the queues again.
			mSem.tryAcquire(500, TimeUnit.MILLISECONDS);

			if (mInterruptCount != interruptCount) {
				// interrupted
				throw new InterruptedException();
			}
			
			// Queues are drained max, then std, then min, so a lower queue is served only when
			// every higher one is empty at that moment.
			result = mQueueMax.poll();
			if (result ==null) {
				result = mQueueStd.poll();
				if (result == null) {
					result = mQueueMin.poll();
				}
			}
		}
		return result;
	}
	
	public void interrupt() {
		mInterruptCount++;
	}
	
	private ConcurrentLinkedQueue<IRequestState> mQueueMin;
	private ConcurrentLinkedQueue<IRequestState> mQueueStd;
	private ConcurrentLinkedQueue<IRequestState> mQueueMax;
	private Semaphore mSem = new Semaphore(0,false);
	private volatile int mInterruptCount;

	private static final IRequestState[] sNoStates = new IRequestState[0];
	public IRequestState[] dump() {
		IRequestState[] resultMax = mQueueMax.toArray(sNoStates);
		IRequestState[] resultStd = mQueueStd.toArray(sNoStates);
		IRequestState[] resultMin = mQueueMin.toArray(sNoStates);
		// The result lists max, then std, then min entries; for example, 2, 1 and 3 entries give
		// length 6, with std at index 2 and min from index 3.
		IRequestState[] result = new IRequestState[resultMax.length+resultStd.length+resultMin.length];
		System.arraycopy(resultMax, 0, result, 0, resultMax.length);
		System.arraycopy(resultStd, 0, result, resultMax.length, resultStd.length);
		System.arraycopy(resultMin, 0, result, resultMax.length+resultStd.length, resultMin.length);
		return result;
	}
	
	public List<IRequestState> clear(RootState aRoot) {
		List<IRequestState> result = new ArrayList<IRequestState>();
		ConcurrentLinkedQueue<IRequestState>[] queues = new ConcurrentLinkedQueue[]{mQueueMax,mQueueStd,mQueueMin};
		for (ConcurrentLinkedQueue<IRequestState> queue : queues) {
			IRequestState[] states = queue.toArray(sNoStates);
			for (IRequestState state : states) {
				if (state.getRoot() == aRoot) {
					// only report states that were still queued when removed
					if (queue.remove(state)) {
						result.add(state);
					}
				}
			}
		}
		return result;
	}
}
