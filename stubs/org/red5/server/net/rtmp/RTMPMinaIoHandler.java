/*
 * Stand-in for the Red5 media server API (org.red5.server.net.rtmp.RTMPMinaIoHandler): the MINA
 * IoHandler of the RTMP port. The stand-in accepts connections and ignores what they send; it
 * speaks no RTMP.
 */
package org.red5.server.net.rtmp;

import org.apache.mina.common.IoHandlerAdapter;
import org.red5.minimal.RTMPMinaConnectionFactoryImpl;
import org.red5.server.net.rtmp.codec.RTMPMinaCodecFactory;

public class RTMPMinaIoHandler extends IoHandlerAdapter {

	private RTMPMinaConnectionFactoryImpl connectionFactory;

	private RTMPHandler handler;

	private RTMPMinaCodecFactory codecFactory;

	public RTMPMinaIoHandler(RTMPMinaConnectionFactoryImpl connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public void setHandler(RTMPHandler handler) {
		this.handler = handler;
	}

	public void setCodecFactory(RTMPMinaCodecFactory codecFactory) {
		this.codecFactory = codecFactory;
	}
}
