/*
 * Stand-in for the Red5 media server API (org.red5.server.api.IConnection): one client connection to
 * the media server, with the parameters the client sent on connect (such as "pageUrl") and the scope
 * it connected to.
 */
package org.red5.server.api;

import java.util.Map;

public interface IConnection {

	/** The parameters the client sent with its connect call. */
	Map getConnectParams();

	/** Closes the connection. */
	void close();

	/** The scope the connection is connected to. */
	IScope getScope();
}
