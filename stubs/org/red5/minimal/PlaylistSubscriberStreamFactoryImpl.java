/*
 * Stand-in for the media server's wiring glue (org.red5.minimal.PlaylistSubscriberStreamFactoryImpl,
 * built on the Red5 API): makes the playback streams of RTMP connections, resolving stream scopes
 * through the scope resolver. The stand-in only holds the resolver.
 */
package org.red5.minimal;

import org.red5.server.ScopeResolver;

public class PlaylistSubscriberStreamFactoryImpl {

	private ScopeResolver scopeResolver;

	public PlaylistSubscriberStreamFactoryImpl(ScopeResolver scopeResolver) {
		this.scopeResolver = scopeResolver;
	}
}
