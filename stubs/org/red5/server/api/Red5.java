/*
 * Stand-in for the Red5 media server API (org.red5.server.api.Red5): gives an application the
 * connection whose call it is serving. The host sets it per thread before it calls the application.
 */
package org.red5.server.api;

public final class Red5 {

	private static final ThreadLocal connectionLocal = new ThreadLocal();

	private Red5() {
	}

	/** The connection whose call the current thread is serving, or null. */
	public static IConnection getConnectionLocal() {
		return (IConnection) connectionLocal.get();
	}

	/** Sets the connection whose call the current thread is serving. */
	public static void setConnectionLocal(IConnection connection) {
		connectionLocal.set(connection);
	}
}
