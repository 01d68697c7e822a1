package unnamed;

import org.apache.log4j.Logger;

/**
 * The message handler of the XML socket listeners.
 */
public final class ConnectionHandler extends DelegatingHandler {

	private static final Logger logger = Logger.getLogger(ConnectionHandler.class);

	public ConnectionHandler() {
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
	 * Drops the connection from the Init timeout table and unregisters its user.
	 */
	public void sessionClosed(SessionHandler sessionHandler) {
		ClientSession session = sessionHandler.getSession();
		ConnectionAcceptTask.connectionsBySession.remove(session);
		ConnectionCloser.closeSession(session);
	}

	public void sessionIdle(SessionHandler sessionHandler) {
		// a silent user is closed by UserPingMonitor, a connection that never sends Init by its
		// SessionTimeoutChecker
		logger.info("Session idle -- " + sessionHandler.getSession().getSession());
	}

	public void exceptionCaught(SessionHandler sessionHandler, Throwable cause) {
		logger.warn("Session error, close it -- " + sessionHandler.getSession().getSession() + " -- " + cause);
		sessionHandler.getSession().closeSession(0);
	}
}
