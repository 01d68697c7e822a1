/*
 * Stand-in for the Red5 media server API
 * (org.red5.server.api.stream.support.SimpleBandwidthConfigure): the bandwidth limits of a
 * connection, in bytes. It only holds the values.
 */
package org.red5.server.api.stream.support;

public class SimpleBandwidthConfigure {

	private long maxBurst;

	private long burst;

	private long overallBandwidth;

	public long getMaxBurst() {
		return maxBurst;
	}

	public void setMaxBurst(long maxBurst) {
		this.maxBurst = maxBurst;
	}

	public long getBurst() {
		return burst;
	}

	public void setBurst(long burst) {
		this.burst = burst;
	}

	public long getOverallBandwidth() {
		return overallBandwidth;
	}

	public void setOverallBandwidth(long overallBandwidth) {
		this.overallBandwidth = overallBandwidth;
	}
}
