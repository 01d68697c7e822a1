/*
 * Stand-in for the Red5 media server API (org.red5.server.api.stream.IStreamCapableConnection): a
 * connection that can carry audio/video streams and takes bandwidth limits.
 */
package org.red5.server.api.stream;

import org.red5.server.api.IConnection;
import org.red5.server.api.stream.support.SimpleBandwidthConfigure;

public interface IStreamCapableConnection extends IConnection {

	/** Sets the bandwidth limits of the connection. */
	void setBandwidthConfigure(SimpleBandwidthConfigure config);
}
