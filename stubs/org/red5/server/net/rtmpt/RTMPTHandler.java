/*
 * Stand-in for the Red5 media server API (org.red5.server.net.rtmpt.RTMPTHandler): handles RTMP
 * messages tunnelled over HTTP (RTMPT). The stand-in only holds its settings.
 */
package org.red5.server.net.rtmpt;

import org.red5.server.Server;
import org.red5.server.net.rtmp.codec.RTMPMinaCodecFactory;
import org.red5.server.net.rtmp.status.StatusObjectService;

public class RTMPTHandler {

	private RTMPMinaCodecFactory codecFactory;

	private Server server;

	private StatusObjectService statusObjectService;

	public RTMPTHandler() {
	}

	public void setCodecFactory(RTMPMinaCodecFactory codecFactory) {
		this.codecFactory = codecFactory;
	}

	public void setServer(Server server) {
		this.server = server;
	}

	public void setStatusObjectService(StatusObjectService statusObjectService) {
		this.statusObjectService = statusObjectService;
	}
}
