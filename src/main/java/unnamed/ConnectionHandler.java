package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * The message handler of the XML socket listeners.
 */
public final class ConnectionHandler extends DelegatingHandler {

	/**
	 * Logger of this handler, used for the idle and error lines.
	 */
	private static final Logger logger = Logger.getLogger(ConnectionHandler.class);

	public ConnectionHandler() {
		// Every handler of this listener forwards through a new HandlerChain, set up once here.
		setNext(new HandlerChain());
	}

	/**
	 * Admits the connection or refuses it, and starts its Init timeout.
	 */
	public void sessionCreated(SessionHandler sessionHandler) {
		new ConnectionAcceptTask(sessionHandler.getSession()).run();
	}

	public void sessionOpened(SessionHandler sessionHandler) {
	}

	public void messageSent(SessionHandler sessionHandler, Object message) {
	}

	/**
	 * Drops the connection from the Init timeout table and the robot pool, and unregisters its
	 * user.
	 */
	public void sessionClosed(SessionHandler sessionHandler) {
		ClientSession session = sessionHandler.getSession();
		ConnectionAcceptTask.connectionsBySession.remove(session);
		// a robot connection leaves the pool and its bot, so the robot can connect again
		ServerBootstrap.removeFreeSession(session);
		// Every active bot is checked, and each one still holding the closed session has it
		// cleared to null.
		ClientConnection[] bots = ServerBootstrap.getActiveApps();
		for (int i = 0; i < bots.length; i++) {
			if (bots[i].getSession() == session) {
				bots[i].setSession(null);
			}
		}
		// Runs last, once the session has left the timeout table, the robot pool and every bot.
		ConnectionCloser.closeSession(session);
	}

	public void sessionIdle(SessionHandler sessionHandler) {
		// a silent user is closed by UserPingMonitor, a connection that never sends Init by its
		// SessionTimeoutChecker
		logger.info("Session idle -- " + sessionHandler.getSession().getSession());
	}

	public void exceptionCaught(SessionHandler sessionHandler, Throwable cause) {
		logger.warn("Session error, close it -- " + sessionHandler.getSession().getSession() + " -- " + cause);
		// The error is only logged and the session closed; nothing is sent to the peer.
		sessionHandler.getSession().closeSession(0);
	}
}
