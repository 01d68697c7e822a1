package unnamed;

/**
 * Receives the events of the sessions of one listener.
 */
public interface MessageHandler {

	/**
	 * Called with each decoded message. The HTTP listener passes an HttpRequest.
	 */
	void handle(SessionHandler sessionHandler, Object message);

	void exceptionCaught(SessionHandler sessionHandler, Throwable cause);

	void messageSent(SessionHandler sessionHandler, Object message);

	void sessionClosed(SessionHandler sessionHandler);

	void sessionCreated(SessionHandler sessionHandler);

	void sessionIdle(SessionHandler sessionHandler);

	void sessionOpened(SessionHandler sessionHandler);

	/**
	 * The chain that handles the messages.
	 */
	HandlerChain getDispatcher();
}
