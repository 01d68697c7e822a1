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
public class BotMonitorHandler implements CommandHandler {

	private final Logger logger = Logger.getLogger(BotMonitorHandler.class);

	public BotMonitorHandler() {
		super();
	}

	public final void handle(SessionHandler session, Object message) {
		/** the current connection. * */
		final ClientSession clientSession = session.getSession();

		final XmlNode msg = (XmlNode) message;
		// The t child must hold a decimal integer, or Integer.parseInt throws.
		final ClientConnection serverApp = ServerBootstrap.findAppByTypeAndName(Integer.parseInt(msg.getChild("t").getText()),
				msg.getChild("a").getText());
		// Only the bot found by type and name may send this, and only on its own session. Anything
		// else is logged and dropped without a reply.
		if (serverApp == null || !serverApp.getSession().equals(clientSession)) {
			logger.warn("Invalid bot message -- disable monitor, connection close");
			return;
		}
		final String connectionId = msg.getChild("msgr").getText();
		final ClientConnection connection = serverApp;
		final ChatGroup2 group;

		// An unknown entry and an entry with no members both take the empty store. group may be
		// null in that case.
		if ((group = serverApp.findEntry(connectionId)) == null
				|| group.getMembers().length <= 0) {
			/** no members: use an empty store. * */
			connection.sendDeleteAdmin(connectionId, group, new XmlDataStore());
		} else {
			/** use the room service of the first member. * */
			connection.sendDeleteAdmin(connectionId, group, group.getMembers()[0].getRoom()
					.getServer().getMonitorRegistry());
		}
	}
}
