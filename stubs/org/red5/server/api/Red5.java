/*
 * Stand-in for the Red5 media server API (org.red5.server.api.Red5): gives an application the
 * connection whose call it is serving. No host serves calls here, so there is none.
 */
package org.red5.server.api;

public final class Red5 {

	private Red5() {
	}

	/** The connection whose call the current thread is serving: none in the stand-in. */
	public static IConnection getConnectionLocal() {
		// Callers that use the result unchecked fail with NullPointerException here, where Red5
		// gives the connection bound to the calling thread.
		return null;
	}
}
