/*
 * Stand-in for the Red5 media server API (org.red5.server.net.rtmpt.RTMPTLoader): ties the RTMPT
 * handler to an embedded Jetty server. The stand-in only holds its settings; init() checks that the
 * Jetty server was given first.
 */
package org.red5.server.net.rtmpt;

import org.red5.server.Server;

public class RTMPTLoader {

	private RTMPTHandler handler;

	private Server server;

	private org.mortbay.jetty.Server jettyServer;

	public RTMPTLoader() {
	}

	public void setRTMPTHandler(RTMPTHandler handler) {
		this.handler = handler;
	}

	public void setServer(Server server) {
		this.server = server;
	}

	public void setJettyServer(org.mortbay.jetty.Server jettyServer) {
		this.jettyServer = jettyServer;
	}

	public void init() {
		if (jettyServer == null) {
			throw new IllegalStateException("Jetty server not set");
		}
	}
}
