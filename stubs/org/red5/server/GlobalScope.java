/*
 * Stand-in for the Red5 media server API (org.red5.server.GlobalScope): the root scope of a media
 * server; the applications are its children.
 */
package org.red5.server;

public class GlobalScope extends Scope {

	private Server server;

	public GlobalScope() {
	}

	public void setServer(Server server) {
		this.server = server;
	}
}
