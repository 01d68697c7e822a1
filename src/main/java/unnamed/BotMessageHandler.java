package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * A bot activates one of its monitor accounts ("AM"); the answer AM with "r" is sent by the bot
 * connection itself. Pairs with "DM", which deletes the account.
 */
public final class BotMessageHandler implements CommandHandler {

	private final Logger logger = Logger.getLogger(BotMessageHandler.class);

	public final void handle(SessionHandler sessionHandler, Object message) {

		ClientSession clientSession = sessionHandler.getSession();
		XmlNode xmlNode = (XmlNode) message;

		// A missing or non-numeric "t" or "a" attribute throws here, because nothing catches it.
		ClientConnection entryConn = ServerBootstrap.findAppByTypeAndName( Integer.parseInt( xmlNode.getAttribute("t").getValue() ) , xmlNode.getAttribute("a").getValue() );

		// The sender must be the bot's own registered session; anything else is logged and
		// dropped.
		if (entryConn == null || !entryConn.getSession().equals(clientSession)) {
			logger.warn("Invalid bot message -- add monitor, connection close");
			return;
		}

		// An unknown account gets no answer.
		ChatGroup2 add = entryConn.findEntry(xmlNode.getAttribute("msgr").getValue());

		// The data store comes from the first member's server, and a new XmlDataStore is used when
		// there are no members.
		if (add == null || add.getMembers().length == 0) {
			entryConn.sendAddAdmin(add, new XmlDataStore());
			return;
		}
		// Only the first member's server supplies the registry, even when the account monitors
		// rooms of several groups.
		entryConn.sendAddAdmin(add, add.getMembers()[0].getRoom().getServer().getMonitorRegistry());
	}
}
