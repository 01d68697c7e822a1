/*
 * Base for data API command handlers. It gives subclasses a CgiAccess and an HttpCacheHeaders
 * instance, and checks a tunnel session's remote address against a group's keyword entries. It
 * also sends 404 or 403 responses whose reason phrase quotes the raw request path plus any
 * non-empty raw query. Both send helpers set the status and phrase on the caller's response object
 * and then hand it to the session.
 */
package unnamed;

import java.net.InetAddress;
import java.net.URI;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponseStatus;
import org.apache.asyncweb.common.MutableHttpResponse;

import com.alsara.core.http.ScriptTunnelSession;

public abstract class DataApiRequestHandler implements CommandHandler {

	protected CgiAccess cgiAccess = new CgiAccess();

	protected HttpCacheHeaders responseHelper =
		new HttpCacheHeaders();

	/**
	 * Returns true at the first entry that is "*" or that resolves to an InetAddress equal to the
	 * remote address. Entries are checked in array order, and each one may cause a name lookup. An
	 * empty keyword array, or one holding only unresolvable or non-matching names, gives false.
	 */
	protected static boolean isAllowedHost(ScriptTunnelSession scriptTunnelSession, ChatGroup3 group) {
		
		boolean isAllow = false;
		InetAddress remoteAddr = scriptTunnelSession.getRemoteAddress();
		// These entries form an allow list: "*" matches every address,
		// and an entry that does not resolve is skipped.
		String[] hosts = group.getKeywords();
		
		for (int j = 0; j < hosts.length; j++) {
			
			String allowedHost = hosts[j];
			if (allowedHost.equals("*")) {
				isAllow = true;
				break;
			}
			
			try {
				// Allow IP ?
				InetAddress allowedAddr = InetAddress.getByName(allowedHost);
				if (remoteAddr.equals(allowedAddr) ) {
					isAllow = true;
					break;
				}
				
			} catch (Exception e) {}

		}
		return isAllow;
	}
	protected static void sendNotFound(ScriptTunnelSession scriptTunnelSession, HttpRequest httpRequest, MutableHttpResponse httpResponse) {
		
		URI requestUri = httpRequest.getRequestUri();
		String requestUriPath = requestUri.getRawPath();
		
		String requestUriQueryStr = requestUri.getRawQuery();
		// Only a non-null, non-empty query is appended, so "/x?a=1" gives "/x?a=1" while "/x?"
		// gives just "/x".
		if (requestUriQueryStr != null && requestUriQueryStr.length() > 0) {
			requestUriPath += "?" + requestUriQueryStr;
		}		
		
		httpResponse.setStatus(HttpResponseStatus.NOT_FOUND);
		httpResponse.setStatusReasonPhrase("DataAPI request: " + "\"" + requestUriPath + "\"");

		scriptTunnelSession.sendResponse(httpResponse);
	}
	
	/**
	 * Uses the same path-and-query formatting as sendNotFound, but with status 403.
	 */
	protected static void sendForbidden(ScriptTunnelSession scriptTunnelSession, HttpRequest httpRequest, MutableHttpResponse httpResponse) {

		URI requestUri = httpRequest.getRequestUri();
		String requestUriPath = requestUri.getRawPath();
		
		String requestUriQueryStr = requestUri.getRawQuery();
		if (requestUriQueryStr != null && requestUriQueryStr.length() > 0) {
			requestUriPath += "?" + requestUriQueryStr;
		}		
		
		httpResponse.setStatus(HttpResponseStatus.FORBIDDEN);
		httpResponse.setStatusReasonPhrase("DataAPI request: " + "\"" + requestUriPath + "\"");
		scriptTunnelSession.sendResponse(httpResponse);
	}	
}
