/*
 * Stand-in for the Red5 media server API (org.red5.server.net.rtmp.status.StatusObjectService): the
 * status messages the RTMP handlers send to clients. Here it is only a type.
 */
package org.red5.server.net.rtmp.status;

public class StatusObjectService {

	public StatusObjectService() {
	}
}
