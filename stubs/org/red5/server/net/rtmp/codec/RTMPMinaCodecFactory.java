/*
 * Stand-in for the Red5 media server API (org.red5.server.net.rtmp.codec.RTMPMinaCodecFactory): the
 * RTMP protocol encoder and decoder. The stand-in decodes nothing; here it is only a type.
 */
package org.red5.server.net.rtmp.codec;

public class RTMPMinaCodecFactory {

	public RTMPMinaCodecFactory() {
	}
}
