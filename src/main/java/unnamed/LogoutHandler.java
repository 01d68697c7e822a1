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
public class LogoutHandler implements CommandHandler {
	private final Logger logger = Logger.getLogger(LogoutHandler.class);

	/**
	 * Construct a LogoutHandler.
	 * 
	 */
	public LogoutHandler() {
		super();
	}

	public final void handle(SessionHandler session, Object message) {
		final ClientSession clientSession = session.getSession();

		final XmlNode msg = (XmlNode) message;

		final ClientConnection serverApp = ServerBootstrap.findAppByTypeAndName(Integer.parseInt(msg.getChild("t")
				.getText()), msg.getChild("a").getText());
		// A logout from a disabled bot is ignored without a log line.
		if (serverApp != null) {
			if (!serverApp.isEnabled()) {
				return;
			}
		} else {
			logger.warn("Invalid bot message -- logout, connection close");
			return;
		}

		// A logout for a bot from another session closes the sender's own session.
		if (!serverApp.getSession().equals(clientSession)) {
			logger.warn("Invalid bot message -- logout, connection close");
			clientSession.closeSession(0);
			return;
		}
		/**
		 * finish the connection.
		 */
		serverApp.finish(false);
	}

	/**
	 * Carries the token in attribute a and the reason as a decimal string in r.
	 */
	public static XmlNode buildLobMessage(String token, int reason) {
		XmlNode msg = new XmlNode("LOB");
		msg.setAttribute("a", token);
		msg.setAttribute("r", String.valueOf(reason));

		return msg;
	}
}
