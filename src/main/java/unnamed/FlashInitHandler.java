package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * Answers the "fmtinit" handshake of the flash media transport, the child JVM that connects back
 * to this server; only a connection from this host is answered.
 */
public final class FlashInitHandler implements CommandHandler
{
	private static final Logger log = Logger.getLogger(FlashInitHandler.class);

	public final void handle(SessionHandler context, Object command)
	{
		ClientSession session = context.getSession();

		// Leaves the Init timeout table first, so a refused connection is closed just below and
		// not by the timeout.
		ConnectionAcceptTask.connectionsBySession.remove(session);

		if (!ServerBootstrap.isLocalhost(session))
		{
			log.warn("Reject the flash media transport init -- not from the local host -- " + session.getSession());
			session.closeSession(0);
			return;
		}

		// The reply is a bare "fmtinit" node.
		session.send(new XmlNode("fmtinit"));
	}
}
