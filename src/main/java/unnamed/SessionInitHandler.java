package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * A CommandHandler that be used to response bot message.
 * </p>
 * <p>
 * Each bot use a TCP connection for connect to application server , in this TCP connection there will be some bot
 * message to interchange.
 * </p>
 * 
 */
public class SessionInitHandler implements CommandHandler {

	private final Logger logger = Logger.getLogger(SessionInitHandler.class);

	public SessionInitHandler() {
		super();
	}

	public final void handle(SessionHandler session, Object message) {
		/** the current connection. * */
		final ClientSession clientSession = session.getSession();

		/** remove it from the table first. * */
		if (ConnectionAcceptTask.connectionsBySession.remove(clientSession) == null) {
			logger.warn("Invalid bot message -- init, connection close");
			clientSession.closeSession(0);
			return;
		}

		// With remote disabled, the session has been removed from the table but is left open.
		if (!ServerBootstrap.getCurrentServer().getConfig().isRemoteEnabled()) {
			return;
		}
		/** close the connection if the session is not allowed. * */
		if (!ServerBootstrap.isLocalhost(clientSession)) {
			clientSession.closeSession(0);
			return;
		}

		/** attach the session id. * */
		clientSession.setAttachment(Long.valueOf(clientSession.getSession().getId()));

		/** hand the session to the first bot that has none, and log that bot in. * */
		final ClientConnection connection = ServerBootstrap.bindSession(clientSession);
		// A bot took the session, so it must not also be released below.
		if (connection != null) {
			connection.sendBlockNotice();
			return;
		}

		/** no bot waits: keep the session for the next bot that joins. * */
		ServerBootstrap.releaseSession(clientSession);
	}
}
