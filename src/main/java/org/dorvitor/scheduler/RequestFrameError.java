/*
 * Error that carries the request being processed along with its cause, with a fixed id and the
 * request's short form added to the XML output.
 */
package org.dorvitor.scheduler;

import java.io.IOException;
import java.io.Writer;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.urii.impl.DorviTorError;
import org.dorvitor.util.XMLUtils;

/**
 * Request processing frame error
 *
 */
public class RequestFrameError extends DorviTorError {
	
	private static final long serialVersionUID = 6109578877391438584L;
	/**
	 * Returned by getRequestIn and written into the XML output.
	 */
	private final IRequest mRequest;
	public RequestFrameError(IRequest aRequestIn, Throwable aCause) {
		super(aCause);
		mRequest = aRequestIn;
	}

	@Override
	public String getId() {
		return "RequestFrameError";
	}

	public IRequest getRequestIn() {
		return mRequest;
	}
	
	@Override
	public void writeAdditionalFieldsAsXML(Writer aWriter, int aIndent) throws IOException {
		XMLUtils.writeElement(aWriter, "request", RequestFactory.toShortString(mRequest), aIndent);
	}

}
