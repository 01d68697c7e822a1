package com.alsara.core.http;

import org.apache.asyncweb.common.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether a HTTP connection should be kept alive or not.
 * 
 */
public class KeepAlivePolicy
{
	
	private static final Logger logger = LoggerFactory.getLogger(KeepAlivePolicy.class);
	
	/**
	 * Creates new instance.
	 */
	public KeepAlivePolicy()
	{
	}
	
	/**
	 * @param session
	 *            the session holding the HTTP request
	 * @param response
	 *            the HTTP response
	 * @return {@code true} if the connection should be persistent. {@code false} otherwise.
	 */
	public final boolean shouldKeepAlive(ScriptTunnelSession session, HttpResponse response)
	{
		// Keep-alive requires all three: a status that does not force closure, a request asking
		// for keep-alive, and subclass permission. allowKeepAlive() is called only when the first
		// two pass, so counting subclasses count only those cases.
		boolean shouldKeepAlive = !response.getStatus().forcesConnectionClosure()
				&& session.getRequest().isKeepAlive()
				&& allowKeepAlive();
		
		// Only closures forced by the status are logged.
		if (!shouldKeepAlive && logger.isDebugEnabled() && response.getStatus().forcesConnectionClosure())
		{
			logger.debug("Response status forces closure: " + response.getStatus());
		}
		
		return shouldKeepAlive;
	}
	
	/**
	 * Tells whether a connection should be kept alive or not. Defaults to <code>true</code>.
	 * 
	 * Subclasses may override this method so that a connection is kept alive under certain circumstances.
	 * 
	 * @return <code>true</code> if the connection should be kept alive. <code>false</code> otherwise.
	 */
	protected boolean allowKeepAlive()
	{
		return true;
	}
	
}
