/*
 * Starts a kernel over one space whose "hello" endpoint answers "hi " plus the identifier, and
 * checks that a synchronous call and an asynchronous call both return "hi hello".
 */
package org.dorvitor;

import static org.junit.Assert.assertEquals;

import org.dorvitor.TestKit.Capture;
import org.dorvitor.TestKit.Config;
import org.dorvitor.TestKit.Endpoint;
import org.dorvitor.TestKit.Logger;
import org.dorvitor.TestKit.Space;
import org.dorvitor.container.impl.Kernel;
import org.junit.Test;

public class RequestEndToEndTest {
	@Test
	public void synchronousAndAsynchronousRequestsGetTheEndpointsRepresentation() throws Exception {
		Space space = new Space("space", 1);
		space.endpoints.put("hello", new Endpoint(true, r -> TestKit.answer(r, "hi " + r.getIdentifier())));
		Kernel kernel = TestKit.start(new Config(), new Logger(), space);

		assertEquals("hi hello", kernel.synchronousRequest(TestKit.request(1, "hello", String.class, null, null, space)).getRepresentation());

		Capture capture = new Capture();
		// Asynchronous answers go to the Capture given as requestor, so the result is read from
		// its queue rather than from this call.
		kernel.onAsyncRequest(TestKit.request(1, "hello", String.class, capture, null, space));
		assertEquals("hi hello", capture.take().getRepresentation());
	}
}
