package com.alsara.core.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.asyncweb.common.HttpMethod;
import org.apache.asyncweb.common.HttpRequest;

import unnamed.CommandHandler;
import unnamed.ConnectionAcceptTask;
import unnamed.MessageDecoder2;
import unnamed.RouteHandler;
import unnamed.SessionHandler;
import unnamed.XmlNode;

/**
 * Route HTTP request to "/123flashchat_...."
 * 
 */
public final class FlashChatRequestHandler extends RouteHandler
{
	/**
	 * The path prefix of the requests carrying a message.
	 */
	public static final String PATH_PREFIX = "123flashchat_";

	public FlashChatRequestHandler()
	{
		super();
	}

	/**
	 * Returns true only when the path starts with "123flashchat_" and the decoded message has a
	 * registered handler; otherwise the request is left to other handlers.
	 */
	@Override
	public final boolean handle(SessionHandler sessionHandler, Object message)
	{
		boolean result = false;
		
		HttpRequest request = (HttpRequest) message;
		
		RequestPath requestPath = new RequestPath(request.getRequestUri().getPath());
		
		/*
		 * If the normalized request path starts with "123flashchat_", the
		 * "protocol" parameter carries a message.
		 * 
		 * Need to decode the parameter value.
		 * 
		 */
		String path = requestPath.getPath();
		
		byte[] bytes = null;
		
		if (path.startsWith(PATH_PREFIX))
		{
			String protocol = null;
			
			// A missing "protocol" parameter, or an unsupported encoding that leaves protocol
			// null, causes a NullPointerException further down.
			String encoded = request.getParameter("protocol");
			// GET values are decoded once, other methods twice, so the value is expected to arrive
			// encoded two times in that case.
			if (request.getMethod().name().equals(HttpMethod.GET.name()))
			{
				// For GET method, decode once.
				try
				{
					protocol = URLDecoder.decode(encoded, "UTF-8");
				}
				catch (UnsupportedEncodingException e){}
			}
			else
			{
				// For other methods, decode twice.
				try
				{
					protocol = URLDecoder.decode(encoded, "UTF-8");
					protocol = URLDecoder.decode(protocol, "UTF-8");
				}
				catch (UnsupportedEncodingException e){}
			}
			
			// Drops the last character of the decoded value; an empty value throws
			// StringIndexOutOfBoundsException.
			protocol = protocol.substring(0, protocol.length()-1);
			
			StringBuilder builder = new StringBuilder();
			builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			builder.append(protocol);
			
			String xml = builder.toString();
			
			try
			{
				bytes = xml.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				bytes = xml.getBytes();
			}
			
			// Decode it!
			XmlNode node = MessageDecoder2.decode(bytes);
			if (node != null)
			{
				CommandHandler handler = this.getRoutes().find(node.getId());
				if (handler != null)
				{
					// For Init, the connection is accepted before the Init handler runs, and on
					// the same thread.
					if (node.getId().equals("Init"))
					{
						// An Init message first accepts a new connection for the session.
						new ConnectionAcceptTask(sessionHandler.getSession()).run();
					}
					handler.handle(sessionHandler, node);
					result = true;
				}
			}
		}
		
		return result;
	}

}
