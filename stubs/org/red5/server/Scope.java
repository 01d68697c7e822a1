/*
 * Stand-in for the Red5 media server API (org.red5.server.Scope): a named scope (an application or
 * a room) with the application that handles it and its child scopes. Adding a child starts it,
 * which calls its application's appStart.
 */
package org.red5.server;

import java.util.HashMap;
import java.util.Map;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IScope;

public class Scope implements IScope {

	private String name = "";

	private ApplicationAdapter handler;

	private final Map children = new HashMap();

	public Scope() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Sets the application that handles this scope. */
	public void setHandler(ApplicationAdapter handler) {
		this.handler = handler;
	}

	/** Starts the scope; false when its application refuses to start. */
	public boolean start() {
		return handler == null || handler.appStart(this);
	}

	/** Adds and starts a child scope; false when it does not start. */
	public synchronized boolean addChildScope(Scope scope) {
		children.put(scope.getName(), scope);
		return scope.start();
	}
}
