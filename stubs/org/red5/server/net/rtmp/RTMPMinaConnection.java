/*
 * Stand-in for the Red5 media server API (org.red5.server.net.rtmp.RTMPMinaConnection): one RTMP
 * client connection, connected to a scope with the parameters the client sent. The stand-in keeps
 * what an application does to it (closing it, its bandwidth limits) so that it can be read back.
 */
package org.red5.server.net.rtmp;

import java.util.Map;

import org.red5.server.api.IScope;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.support.SimpleBandwidthConfigure;

public class RTMPMinaConnection implements IStreamCapableConnection {

	private final IScope scope;

	private final Map connectParams;

	private SimpleBandwidthConfigure bandwidthConfigure;

	private boolean connected = true;

	public RTMPMinaConnection(IScope scope, Map connectParams) {
		this.scope = scope;
		this.connectParams = connectParams;
	}

	public Map getConnectParams() {
		return connectParams;
	}

	public IScope getScope() {
		return scope;
	}

	public synchronized void close() {
		connected = false;
	}

	/** False once the connection is closed. */
	public synchronized boolean isConnected() {
		return connected;
	}

	public synchronized void setBandwidthConfigure(SimpleBandwidthConfigure config) {
		this.bandwidthConfigure = config;
	}

	/** The bandwidth limits last set, or null. */
	public synchronized SimpleBandwidthConfigure getBandwidthConfigure() {
		return bandwidthConfigure;
	}
}
