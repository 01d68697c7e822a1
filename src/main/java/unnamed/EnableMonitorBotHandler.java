/*
 * Handles a bot's request to send an edit-admin message for one monitored account. It first checks
 * that the connection found by the "t" and "a" attributes belongs to the sending session.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * send edit admin message to the bot
 * 
 */
public class EnableMonitorBotHandler implements CommandHandler {
	
	private final Logger logger = Logger.getLogger(EnableMonitorBotHandler.class);

	public final void handle(SessionHandler sessionHandler, Object message) {
		
		ClientSession clientSession = sessionHandler.getSession();
		XmlNode xmlNode = (XmlNode) message;		
		
		ClientConnection entryConn = ServerBootstrap.findAppByTypeAndName( Integer.parseInt( xmlNode.getAttribute("t").getValue() ) , xmlNode.getAttribute("a").getValue() );
		
		if (entryConn == null || !entryConn.getSession().equals(clientSession)) {
			logger.warn("Invalid bot message -- enable monitor, connection close");
			return;
		}			
		
		String account = xmlNode.getAttribute("msgr").getValue();		
				
		// get the item to be enabled
		ChatGroup2 enable = entryConn.findEntry(account);		
		
		// A missing entry, or one with no members, still sends; in that case enable may be null
		// and a new XmlDataStore is passed.
		if (enable == null || enable.getMembers().length == 0) {			
			entryConn.sendEditAdmin(account, enable, new XmlDataStore());
			return;
		}
		
		// Otherwise the monitor registry comes from the first member's room server.
		entryConn.sendEditAdmin(account, enable, enable.getMembers()[0].getRoom().getServer().getMonitorRegistry());
	}
}
