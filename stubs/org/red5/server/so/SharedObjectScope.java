/*
 * Stand-in for the Red5 media server API (org.red5.server.so.SharedObjectScope): a shared object
 * kept in memory. It really keeps its attributes; it sends nothing to clients, so an update batch
 * does nothing.
 */
package org.red5.server.so;

import java.util.HashMap;
import java.util.Map;

import org.red5.server.api.so.ISharedObject;

public class SharedObjectScope implements ISharedObject {

	private final Map attributes = new HashMap();

	public SharedObjectScope() {
	}

	public void beginUpdate() {
	}

	public void endUpdate() {
	}

	public synchronized Object getAttribute(String name) {
		return attributes.get(name);
	}

	public synchronized boolean setAttribute(String name, Object value) {
		Object old = attributes.put(name, value);
		return old == null ? value != null : !old.equals(value);
	}
}
