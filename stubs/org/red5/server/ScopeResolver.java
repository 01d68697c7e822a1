/*
 * Stand-in for the Red5 media server API (org.red5.server.ScopeResolver): finds the scope a client
 * connects to, starting from the global scope.
 */
package org.red5.server;

public class ScopeResolver {

	private GlobalScope globalScope;

	public ScopeResolver() {
	}

	public void setGlobalScope(GlobalScope globalScope) {
		this.globalScope = globalScope;
	}
}
