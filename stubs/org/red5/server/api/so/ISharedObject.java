/*
 * Stand-in for the Red5 media server API (org.red5.server.api.so.ISharedObject): a named set of
 * attributes that the media server keeps per scope and shares with every client connected to it.
 */
package org.red5.server.api.so;

public interface ISharedObject {

	/** Starts a batch of changes that clients receive as one update. */
	void beginUpdate();

	/** Ends the batch started by beginUpdate. */
	void endUpdate();

	/** The value of the attribute, or null. */
	Object getAttribute(String name);

	/** Sets the attribute; returns true when the value changed. */
	boolean setAttribute(String name, Object value);
}
