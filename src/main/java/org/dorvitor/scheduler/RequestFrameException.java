/*
 * Checked exception that pairs the cause of a processing failure with the request being processed
 * and adds the request's short form to the XML output.
 */
package org.dorvitor.scheduler;

import java.io.IOException;
import java.io.Writer;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.urii.impl.DorviTorException;
import org.dorvitor.util.XMLUtils;

/**
 * Class that identifies errors during pipeline processing
 *
 */
public class RequestFrameException extends DorviTorException {
	private static final long serialVersionUID = -8644186258140072673L;
	/**
	 * Stored unchanged; the same request is returned by getRequestIn and printed by
	 * writeAdditionalFieldsAsXML.
	 */
	private final IRequest mRequest;
	public RequestFrameException(IRequest aRequestIn, Throwable aCause) {
		super("RequestFrameException",null,aCause);
		mRequest = aRequestIn;
	}
		
	public IRequest getRequestIn() {
		return mRequest;
	}

	
	@Override
	public void writeAdditionalFieldsAsXML(Writer aWriter, int aIndent) throws IOException {
		XMLUtils.writeElement(aWriter, "request", RequestFactory.toShortString(mRequest), aIndent);
	}

}
