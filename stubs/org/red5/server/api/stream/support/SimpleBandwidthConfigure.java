/*
 * Stand-in for the Red5 media server API
 * (org.red5.server.api.stream.support.SimpleBandwidthConfigure): the bandwidth limits of a
 * connection, in bytes. No stream runs here, so the limits are not kept.
 */
package org.red5.server.api.stream.support;

public class SimpleBandwidthConfigure {

	public void setMaxBurst(long maxBurst) {
	}

	public void setBurst(long burst) {
	}

	public void setOverallBandwidth(long overallBandwidth) {
	}
}
