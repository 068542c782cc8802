/*
 * Carries a request that an endpoint failed with a checked throwable. It adds the request's short
 * form and the endpoint identifier to the XML that Utils.throwableToString writes for each link of
 * a cause chain.
 */
package org.dorvitor.scheduler;

import java.io.IOException;
import java.io.Writer;

import org.dorvitor.request.IAsyncRequestee;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.impl.DorviTorException;
import org.dorvitor.util.XMLUtils;

/**
 * A subrequest failed in the endpoint it was issued to.
 */
public class SubrequestException extends DorviTorException {
	private static final long serialVersionUID = 1L;
	private final IRequest mRequest;
	private final IIdentifier mEndpointId;

	public SubrequestException(IRequest aRequest, IAsyncRequestee aRequestee, IIdentifier aEndpointId, Throwable aCause) {
		// The id is fixed and the message null, so throwableToString writes an empty message
		// element for this link.
		super("SubrequestException", null, aCause);
		mRequest = aRequest;
		mEndpointId = aEndpointId;
	}

	@Override
	public void writeAdditionalFieldsAsXML(Writer aWriter, int aIndent) throws IOException {
		// The failed request and the endpoint that failed it.
		XMLUtils.writeElement(aWriter, "request", RequestFactory.toShortString(mRequest), aIndent);
		XMLUtils.writeElement(aWriter, "endpoint", String.valueOf(mEndpointId), aIndent);
	}
}
