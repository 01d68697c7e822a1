/*
 * Stand-in for the Red5 media server API (org.red5.server.adapter.ApplicationAdapter): the base class
 * of an application hosted by the media server. The host calls appStart when the application's scope
 * starts and appConnect/appDisconnect for each client. Here it accepts every connection, does no
 * bandwidth check, and keeps the shared objects of each scope in memory. A shared object is made on
 * first use: in Red5 a client's first access creates it, before the application is called.
 */
package org.red5.server.adapter;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.red5.server.api.IConnection;
import org.red5.server.api.IScope;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.so.SharedObjectScope;

public class ApplicationAdapter {

	/** Shared objects by scope, then by name. */
	private final Map sharedObjects = new IdentityHashMap();

	public ApplicationAdapter() {
	}

	/** Called when the application's scope starts; true lets it start. */
	public boolean appStart(IScope scope) {
		return true;
	}

	/** Called when a client connects; true accepts the connection. */
	public boolean appConnect(IConnection connection, Object[] params) {
		return true;
	}

	/** Called when a client disconnects. */
	public void appDisconnect(IConnection connection) {
	}

	/** Starts a bandwidth check of the client; the stand-in does none. */
	public void measureBandwidth(IConnection connection) {
	}

	/** The shared object of that name in the scope. */
	public synchronized ISharedObject getSharedObject(IScope scope, String name) {
		Map byName = (Map) sharedObjects.get(scope);
		if (byName == null) {
			byName = new HashMap();
			sharedObjects.put(scope, byName);
		}
		ISharedObject so = (ISharedObject) byName.get(name);
		if (so == null) {
			so = new SharedObjectScope();
			byName.put(name, so);
		}
		return so;
	}
}
