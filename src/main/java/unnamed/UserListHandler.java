/*
 * Answers a bot connection's request for user lists. The a and t children identify the connection,
 * which must own the requesting session, and msgr names one of its entries. For each member room
 * whose server has the remote controller enabled and whose monitor is enabled, the users'
 * secondary XML is appended to a clone of the request. The gpn attribute carries the group name of
 * the first member room's server, or "default" when the entry is unknown.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * Answers a bot's request for the users of the rooms in one of its entries.
 */
public class UserListHandler implements CommandHandler {
	
	private final Logger log = Logger.getLogger(UserListHandler.class);

	public final void handle(SessionHandler context, Object message) {
		ClientSession s = context.getSession();
		XmlNode parameters = (XmlNode) message;
		
		String ticket = parameters.getChild("a").getText();
		String type = parameters.getChild("t").getText();
		
		// A non-numeric t throws before any check. A connection bound to another session is only
		// logged and gets no reply.
		ClientConnection connection = ServerBootstrap.findAppByTypeAndName(Integer.parseInt(type), ticket);
		
		if (connection == null || !connection.getSession().equals(s)) {
			log.warn("Invalid bot message -- request user list, connection close");
			return;
		}
		
		String gpname2 = parameters.getChild("msgr").getText();
		
		XmlNode m = parameters.clone();
		
		XmlNode  r = null;
		ChatGroup2 group = connection.findEntry(gpname2);
		if (group != null) {
			Room cr = null;
			int count = 0;
			
			RoomMonitor[] monitors = group.getMembers();
			for (int i = 0; i < monitors.length; i++) {
				RoomMonitor rm = monitors[i];
				ChatGroup3 cg = rm.getRoom().getServer();
				if (!cg.isRemoteControllerEnabled()) {
					continue;
				}
				if (!rm.isEnabled()) {
					continue;
				}
				cr = rm.getRoom();
				BuddySession[] buddySessions =  cr.getUsers();
				count = buddySessions.length;
				for (int j = 0; j < count; j++) {
					BuddySession buddySession = buddySessions[j];
					// Sessions whose isReady is true are skipped; only the rest are listed.
					if (buddySession.isReady()) {
						continue;
					}
					try {
						r = buddySession.getUserXmlSecondary();
						// A failure fetching one user's XML is swallowed so the remaining users
						// are still listed.
						if (r != null) m.addChild(r);
					} catch (Exception e) {}
				}
			}		
			
			// The first member is read regardless of the enabled checks above, so the entry must
			// have at least one member.
			String charset = group.getMembers()[0].getRoom().getServer().getGroupName();
			m.setAttribute("gpn", charset);
			
		} else {
			m.setAttribute("gpn", "default");
		}
		
		s.send(m);
	}
}
