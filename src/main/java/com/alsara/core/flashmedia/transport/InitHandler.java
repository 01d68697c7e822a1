package com.alsara.core.flashmedia.transport;

import java.io.IOException;

import unnamed.DelegatingHandler;
import unnamed.SessionHandler;
import unnamed.XmlNode;

/**
 * Handles the transport's init handshake: sends "fmtinit" when a session is created and runs
 * transport setup when one comes back.
 */
public final class InitHandler extends DelegatingHandler
{
	
	private FlashMediaTransport transport;
	
	public InitHandler(FlashMediaTransport transport)
	{
		this.transport = transport;
	}
	
	@Override
	public void handle(SessionHandler handler, Object message)
	{
		XmlNode msg = (XmlNode) message;
		// Any other message name is ignored; only "fmtinit" triggers setup.
		if (msg.getId().equals("fmtinit"))
		{
			transport.setup();
		}
	}

	public void exceptionCaught(SessionHandler handler, Throwable cause)
	{
		// An I/O failure on this session ends the whole process with status 1; other throwables
		// are ignored.
		if (cause instanceof IOException)
		{
			System.exit(1);
		}
	}

	public void messageSent(SessionHandler handler, Object message){}

	public void sessionClosed(SessionHandler handler)
	{
		// Losing the chat server ends the process with status 1.
		System.exit(1);
	}

	public void sessionCreated(SessionHandler handler)
	{
		// Send client init msg
		XmlNode  msg = new XmlNode("fmtinit");
		handler.getSession().send(msg);
	}

	public void sessionIdle(SessionHandler handler){}

	public void sessionOpened(SessionHandler handler){}

}
