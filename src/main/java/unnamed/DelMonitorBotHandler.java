/*
 * Handles a bot's request to drop one monitored account. The "t" and "a" attributes locate the
 * bot's registered connection, which must belong to the sending session, and the entry for the
 * "msgr" account is then removed from it.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * 刪除BOT
 * delete the monitored bot
 */
public final class DelMonitorBotHandler implements CommandHandler {
	
	private final Logger logger = Logger.getLogger(BotMessageHandler.class);

	public final void handle(SessionHandler sessionHandler, Object message) {
		
		ClientSession clientSession = sessionHandler.getSession();
		XmlNode xmlNode = (XmlNode) message;
		
		
		// A non-numeric "t" throws here, before the ownership check runs.
		ClientConnection entryConn = ServerBootstrap.findAppByTypeAndName( Integer.parseInt( xmlNode.getAttribute("t").getValue() ) , xmlNode.getAttribute("a").getValue() );
		
		if (entryConn == null || !entryConn.getSession().equals(clientSession)) {
			logger.warn("Invalid bot message -- del monitor, connection close");
			return;
		}		
		
		String account = xmlNode.getAttribute("msgr").getValue();		
		
		// get the item to be removed
		ChatGroup2 del = entryConn.findEntry(account);	
		if (del == null) return;
		
		// If the entry has members, removal uses the monitor registry reached through the first
		// member's room and server; otherwise a new XmlDataStore is passed.
		if (del.getMembers().length > 0) {
			entryConn.removeEntry(del, del.getMembers()[0].getRoom().getServer().getMonitorRegistry());
			return;
		}
		entryConn.removeEntry(del, new XmlDataStore());	
	}
}
