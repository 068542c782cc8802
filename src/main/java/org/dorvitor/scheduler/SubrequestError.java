package org.dorvitor.scheduler;

import java.io.IOException;
import java.io.Writer;

import org.dorvitor.request.IAsyncRequestee;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.impl.DorviTorError;
import org.dorvitor.util.XMLUtils;

/**
 * A subrequest failed with an error in the endpoint it was issued to.
 */
public class SubrequestError extends DorviTorError {
	private static final long serialVersionUID = 1L;
	private final IRequest mRequest;
	private final IIdentifier mEndpointId;

	public SubrequestError(IRequest aRequest, IAsyncRequestee aRequestee, IIdentifier aEndpointId, Throwable aCause) {
		// aCause becomes the cause. The request and endpoint identifier are kept only for the XML
		// fields.
		super(aCause);
		mRequest = aRequest;
		mEndpointId = aEndpointId;
	}

	@Override
	public String getId() {
		// This is a fixed id, the same for every instance whatever its cause.
		return "SubrequestError";
	}

	@Override
	public void writeAdditionalFieldsAsXML(Writer aWriter, int aIndent) throws IOException {
		// The failed request and the endpoint that failed it.
		XMLUtils.writeElement(aWriter, "request", RequestFactory.toShortString(mRequest), aIndent);
		// String.valueOf writes "null" for a missing endpoint identifier instead of throwing.
		XMLUtils.writeElement(aWriter, "endpoint", String.valueOf(mEndpointId), aIndent);
	}
}
