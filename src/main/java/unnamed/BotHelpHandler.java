/*
 * Answers a bot's help request by echoing it back with a gpn attribute: the group name of the
 * server that owns the named entry's first member, or "default" when no entry matches.
 */
package unnamed;

import com.alsara.jchat.ServerBootstrap;
import org.apache.log4j.Logger;

public class BotHelpHandler implements CommandHandler
{
	
	private final Logger log = Logger.getLogger(BotHelpHandler.class);

	public final void handle(SessionHandler handler, Object obj) {
		ClientSession session = handler.getSession();
		XmlNode xn = (XmlNode) obj;
		int appType = Integer.parseInt(xn.getChild("t").getText());
		String appName = xn.getChild("a").getText();
		ClientConnection bt = ServerBootstrap.findAppByTypeAndName(appType,appName);
		// A reply is sent only when the addressed bot connection exists and belongs to the
		// requesting session; any other request is only logged.
		if (bt!=null && bt.getSession().equals(session)) {
			ChatGroup2 e = bt.findEntry(xn.getChild("msgr").getText());
			XmlNode reply = xn.clone();
			if (e!=null)
				reply.setAttribute("gpn",e.getMembers()[0].getRoom().getServer().getGroupName());
			else
				reply.setAttribute("gpn","default");
			session.send(reply);
		}
		else {
			log.warn("Invalid bot message -- bot help, connection close");
		}
	}
}
