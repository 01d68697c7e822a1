/*
 * Stand-in for the Red5 media server API (org.red5.server.so.SharedObjectScope): a shared object
 * kept in memory. It really keeps its attributes; it sends nothing to clients, so an update batch
 * only counts its depth.
 */
package org.red5.server.so;

import java.util.HashMap;
import java.util.Map;

import org.red5.server.api.so.ISharedObject;

public class SharedObjectScope implements ISharedObject {

	private final Map attributes = new HashMap();

	private int updateDepth = 0;

	public SharedObjectScope() {
	}

	public synchronized void beginUpdate() {
		updateDepth++;
	}

	public synchronized void endUpdate() {
		updateDepth--;
	}

	/** True while a batch started by beginUpdate is open. */
	public synchronized boolean isUpdating() {
		return updateDepth > 0;
	}

	public synchronized Object getAttribute(String name) {
		return attributes.get(name);
	}

	public synchronized boolean setAttribute(String name, Object value) {
		Object old = attributes.put(name, value);
		return old == null ? value != null : !old.equals(value);
	}
}
