/*
 * Stand-in for the Red5 media server API (org.red5.server.net.rtmp.RTMPHandler): handles decoded
 * RTMP messages for a server. The stand-in only holds its settings.
 */
package org.red5.server.net.rtmp;

import org.red5.server.Server;
import org.red5.server.net.rtmp.status.StatusObjectService;

public class RTMPHandler {

	private Server server;

	private StatusObjectService statusObjectService;

	public RTMPHandler() {
	}

	public void setServer(Server server) {
		this.server = server;
	}

	public void setStatusObjectService(StatusObjectService statusObjectService) {
		this.statusObjectService = statusObjectService;
	}
}
