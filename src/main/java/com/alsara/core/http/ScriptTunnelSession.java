package com.alsara.core.http;

import java.nio.charset.Charset;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpRequest;
import org.apache.asyncweb.common.HttpResponse;
import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;
import org.apache.mina.common.IoSession;

import unnamed.ClientSession;
import unnamed.XmlNode;

/**
 * <code>ScriptTunnelSession</code> is a subclass of core ClientSession.
 * It's the tunnel for script package exchanging. 
 * 
 *
 */
public final class ScriptTunnelSession extends ClientSession
{
	/*
	 * HTTP request.
	 * 
	 * Must be set by {@link #setRequest(HttpRequest)}.
	 */
	private HttpRequest request;
	
	/**
	 * Each message is wrapped in a script block that calls window.parent.I with the escaped
	 * message as a single-quoted string.
	 */
	private static final byte[] SCRIPT_PREFIX = "<script type=\"text/javascript\">window.parent.I('".getBytes();
	private static final byte[] SCRIPT_SUFFIX = "');</script>".getBytes();
	/**
	 * A run of spaces sent ahead of the first script in an Init response.
	 */
	private static final byte[] PADDING = "                                                                                                                                                                                                                                                                                                      ".getBytes();
	private static final byte[] CRLF = new byte[]{(byte)'\r', (byte)'\n'};
	/**
	 * Bodies sent by closeSession: "1" asks the client to retry, "2" tells it to close.
	 */
	private static final byte[] CLOSE_CODE_BYTES = String.valueOf(TunnelHttpResponse.TUNNEL_STATUS_CLOSING).getBytes();
	private static final byte[] RETRY_CODE_BYTES = String.valueOf(TunnelHttpResponse.TUNNEL_STATUS_RETRY_LATER).getBytes();
	private static final Charset UTF8 = Charset.forName("utf-8");	
	
	/**
	 * Script that sets document.domain on the client.
	 * 
	 * Built once, when the first Init message is sent.
	 */
	private byte[] domainScript;
		
	private StandardResponseFormatter responseFormatter;
	private KeepAlivePolicy keepAlivePolicy;
	
	/**
	 * Creates new session.
	 * 
	 * @param session I/O session
	 */
	public ScriptTunnelSession(IoSession session)
	{
		super(session);
	}
	
	/**
	 * Send script fragment to client in a tunnel.
	 *
	 */
	@Override
	public final void send(XmlNode msg)
	{
		try
		{
			TunnelHttpResponse response = null;
			IoBuffer buffer = null;
		
			buffer = IoBuffer.allocate(1024).setAutoExpand(true);
						
			if (msg.getId().equals("Init"))
			{
				response = new TunnelHttpResponse(TunnelHttpResponse.TUNNEL_STATUS_FINE);
				buffer.put(PADDING);
				// The domain script is built once per session and reused for later Init messages.
				if (this.domainScript == null)
				{
					StringBuffer domainJs = new StringBuffer();
					// An empty session name falls back to document.domain "localhost".
					if (this.getName().length() == 0)
					{
						domainJs.append("<script type=\"text/javascript\">document.domain=\"localhost\";</script>");
						this.domainScript = domainJs.toString().getBytes();
					}
					else
					{
						domainJs.append("<script type=\"text/javascript\">document.domain=\"");
						domainJs.append(this.getName());
						domainJs.append("\";</script>");
						this.domainScript = domainJs.toString().getBytes();
					}
				}
				buffer.put(this.domainScript);	
			}
			else
			{
				response = new TunnelHttpResponse(TunnelHttpResponse.TUNNEL_STATUS_CLOSING);
			}
			
			buffer.put(SCRIPT_PREFIX);
			// Escaping keeps message text from ending the string literal or the enclosing script
			// element.
			buffer.put(UTF8.encode(escapeScriptString(msg.toString())));
			buffer.put(SCRIPT_SUFFIX);
			// flip() makes limit the payload size, which is used as the chunk length next.
			buffer.flip();
			
			// 将buffer大小作为chunk长度发出去
			String len = Integer.toHexString(buffer.limit()); 
			IoBuffer lb = IoBuffer.allocate(1024).setAutoExpand(true);
			lb.put(len.getBytes());
			lb.put(CRLF);
			lb.put(buffer);
			lb.put(CRLF);
			lb.flip();
			response.setContent(lb);
			this.sendResponse(response);
		}
		catch (Exception e){}
	}
	/**
	 * Escapes text for use inside a single-quoted JavaScript string in an inline script block.
	 */
	private static String escapeScriptString(String s)
	{
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '<': sb.append("\\x3C"); break;
				case '>': sb.append("\\x3E"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Sends the response to client immediately.
	 * 
	 * @param response the HTTP responose to send
	 */
	public final void sendResponse(HttpResponse response)
	{
		 // Only plain responses and FINE tunnel responses get headers here; CLOSING and RETRY
		 // tunnel responses are written as they are. The request must be set before this is
		 // called.
		 if (!(response instanceof TunnelHttpResponse) || ((TunnelHttpResponse)response).getStatusCode() == TunnelHttpResponse.TUNNEL_STATUS_FINE)
         {
             if ( request.getMethod() != null )
             {
                 responseFormatter.formatResponse( request, (MutableHttpResponse) response );
             }

             ( (MutableHttpResponse) response ).setHeader( "Server", "Tunnel Gateway" );
             ( (MutableHttpResponse) response ).normalize( request );

             // Tunnel responses bypass the keep-alive policy, so they never consume its count.
             if ( !( response instanceof TunnelHttpResponse ) && !keepAlivePolicy.shouldKeepAlive( this, response ) )
             {
                 ( (MutableHttpResponse) response ).setHeader( "Connection", "close" );
             }
         }
		
		getSession().write(response);
		
		// Close the connection once a response without keep-alive is sent.
		if ( !"Keep-Alive".equalsIgnoreCase( response.getHeader( "Connection" ) ) && !( response instanceof TunnelHttpResponse ) )
		{
			this.closeAfterFlush();
		}
	}
	
	/**
	 * Close the session. 
	 * 
	 * For the retry and closing codes the code is sent to the client first.
	 */
	@Override
	public final void closeSession(int code)
	{
		// Codes other than RETRY_LATER and CLOSING send nothing; the session is closed after flush
		// in every case.
		switch (code)
		{
			case TunnelHttpResponse.TUNNEL_STATUS_RETRY_LATER:
				DefaultHttpResponse retryResponse = new DefaultHttpResponse();
				retryResponse.setContent(IoBuffer.wrap(RETRY_CODE_BYTES));
				this.sendResponse(retryResponse);
				break;
			case TunnelHttpResponse.TUNNEL_STATUS_CLOSING:
				DefaultHttpResponse closeResponse = new DefaultHttpResponse();
				closeResponse.setContent(IoBuffer.wrap(CLOSE_CODE_BYTES));
				this.sendResponse(closeResponse);
				break;
			default:
				// Ignore
		}
		this.getSession().closeOnFlush();
	}
	
	/*
	 * ================================================================
	 * Setters and getters
	 * ================================================================
	 */
	
	/**
	 * Sets the HTTP request. 
	 * 
	 * This method must be called before calling 'sendResponse'.
	 * 
	 * @param request the request
	 */
	public final void setRequest(HttpRequest request)
	{
		this.request = request;
	}
	
	public final HttpRequest getRequest()
	{
		return this.request;
	}
	
	public final void setResponseFormatter(StandardResponseFormatter responseFormatter)
	{
		this.responseFormatter = responseFormatter;
	}
	
	public final void setKeepAlivePolicy(KeepAlivePolicy keepAlivePolicy)
	{
		this.keepAlivePolicy = keepAlivePolicy;
	}
}
