package unnamed;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.log4j.Logger;

import com.alsara.core.http.ScriptTunnelSession;

/**
 * The message handler of the HTTP listener; each message is an HTTP request.
 */
public final class HttpMessageHandler extends DelegatingHandler {

	private static final Logger logger = Logger.getLogger(HttpMessageHandler.class);

	public HttpMessageHandler() {
		// The chain that super.handle passes each request to.
		setNext(new HandlerChain());
	}

	/**
	 * Gives the session the request its responses answer, then dispatches it.
	 */
	@Override
	public void handle(SessionHandler sessionHandler, Object message) {
		((ScriptTunnelSession) sessionHandler.getSession()).setRequest((HttpRequest) message);
		// The request is set before dispatch, so the handlers answer this request and not the one
		// before it on the connection.
		super.handle(sessionHandler, message);
	}

	/**
	 * Nothing to do on create, open or send.
	 */
	public void sessionCreated(SessionHandler sessionHandler) {
	}

	public void sessionOpened(SessionHandler sessionHandler) {
	}

	public void messageSent(SessionHandler sessionHandler, Object message) {
	}

	public void sessionClosed(SessionHandler sessionHandler) {
		logger.debug("Http session closed -- " + sessionHandler.getSession().getSession());
	}

	public void sessionIdle(SessionHandler sessionHandler) {
		logger.debug("Http session idle, close it -- " + sessionHandler.getSession().getSession());
		// closeAfterFlush lets responses already queued go out before the connection closes.
		sessionHandler.getSession().closeAfterFlush();
	}

	public void exceptionCaught(SessionHandler sessionHandler, Throwable cause) {
		logger.warn("Http session error, close it -- " + sessionHandler.getSession().getSession() + " -- " + cause);
		sessionHandler.getSession().closeAfterFlush();
	}
}
