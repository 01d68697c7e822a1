/*
 * Stand-in for the Red5 media server API (org.red5.server.net.rtmpt.RTMPTServlet): the servlet that
 * Jetty runs for the RTMPT paths /open, /send, /idle and /close. The stand-in speaks no RTMPT: every
 * request gets HttpServlet's default answer (405 Method Not Allowed).
 */
package org.red5.server.net.rtmpt;

import javax.servlet.http.HttpServlet;

public class RTMPTServlet extends HttpServlet {

	public RTMPTServlet() {
	}
}
