/*
 * Stand-in for the media server's wiring glue (org.red5.minimal.RTMPMinaConnectionFactoryImpl, built
 * on the Red5 API): makes the connection object of each RTMP client, with its stream factory and the
 * scope resolver that finds the scope it connects to. The stand-in only holds them.
 */
package org.red5.minimal;

import org.red5.server.ScopeResolver;

public class RTMPMinaConnectionFactoryImpl {

	private PlaylistSubscriberStreamFactoryImpl streamFactory;

	private ScopeResolver scopeResolver;

	public RTMPMinaConnectionFactoryImpl(PlaylistSubscriberStreamFactoryImpl streamFactory, ScopeResolver scopeResolver) {
		this.streamFactory = streamFactory;
		this.scopeResolver = scopeResolver;
	}
}
