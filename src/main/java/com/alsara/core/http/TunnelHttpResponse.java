package com.alsara.core.http;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpRequest;

/**
 * A chunked HTML response of the script tunnel, carrying a tunnel status code.
 * 
 *
 */
public final class TunnelHttpResponse extends DefaultHttpResponse
{
	/**
	 * Don't close the tunnel.
	 */
	public static final int TUNNEL_STATUS_FINE = 0;
	
	/**
	 * Tell client to close connection.
	 */
	public static final int TUNNEL_STATUS_CLOSING = 2;
	
	/**
	 * Tell client to establish another connection.
	 */
	public static final int TUNNEL_STATUS_RETRY_LATER = 1;
	
	private int statusCode = TUNNEL_STATUS_FINE; 
	
	public TunnelHttpResponse()
	{
		this(TUNNEL_STATUS_FINE);
	}
	
	public TunnelHttpResponse(int statusCode)
	{
		this.statusCode = statusCode;
	}
	
	public final int getStatusCode()
	{
		return this.statusCode;
	}
	/**
	 * Sets the headers of a chunked, uncached UTF-8 HTML response.
	 * @param request
	 */
	public final void normalize(HttpRequest request)
	{
		this.setHeader("Date", HttpDateFormatter.currentDate());
		this.setHeader("Content-Type", "text/html;charset=utf-8");
		this.setHeader("Connection", "Keep-Alive");
		this.setHeader("Transfer-Encoding", "chunked");
		this.setHeader("Cache-control", "no-cache");
		this.setHeader("Pragma", "no-cache");
	}
}
