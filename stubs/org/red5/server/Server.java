/*
 * Stand-in for the Red5 media server API (org.red5.server.Server): the media server instance that
 * the global scope and the RTMP/RTMPT handlers belong to. Here it is only a type.
 */
package org.red5.server;

public class Server {

	public Server() {
	}
}
