package org.dorvitor.scheduler;

import org.dorvitor.container.IKernel;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.urii.impl.DorviTorException;

/**
 * Resolution has failed to find a target
 *
 */
public class ResolutionFailureException extends DorviTorException {

	public ResolutionFailureException(IKernel aKernel, IRequest aRequest) {
		// Text comes from the kernel logger key EX_RESOLUTION_FAILURE with no arguments, plus the
		// request's short form. No cause is attached.
		super(aKernel.getLogger().format("EX_RESOLUTION_FAILURE", new Object[0]),RequestFactory.toShortString(aRequest), null);
		mRequest = aRequest;
	}

	public ResolutionFailureException(IKernel aKernel, IRequest aRequest, TraceDebugCapture aTrace) {
		// As above, with the resolve trace after the request's short form.
		super(aKernel.getLogger().format("EX_RESOLUTION_FAILURE", new Object[0]),RequestFactory.toShortString(aRequest)+"\n"+aTrace, null);
		mRequest = aRequest;
	}
	
	public IRequest getRequest() {
		return mRequest;
	}

	private final IRequest mRequest;
}
