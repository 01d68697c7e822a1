/*
 * Takes a broadcast request, identified by a session id, and sends an "Announcement" with the
 * session's tag and the message text to every group, to one group, or to one room of that group.
 * It runs only when the config mode is 3. It kills the connection when the address is not allowed
 * or the session id is unknown. At the end it replies with "BroadcastAPI", refreshes the session
 * and closes the connection once the reply is flushed.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class BroadcastHandler implements CommandHandler
{
	/**
	 * Indexed by result code: 1 is success and 2 means the named group was not found; index 0 is
	 * never set here.
	 */
	private static String[] resultNames;

	static {
		Logger.getLogger(BroadcastHandler.class);
		BroadcastHandler.resultNames = new String[] { "", "BROADCAST_SUCCESS", "BROADCAST_GROUP_NOT_EXIST" };
	}
	
	public final void handle(final SessionHandler sessionHandler, final Object message) {
		boolean enabled;
		if ((enabled = (ServerBootstrap.getCurrentServer().getConfig().getMode() == 3)) == false) {
			return;
		}
		final ClientSession session = sessionHandler.getSession();
		if (!IpAccessChecker.isAddressAllowed(session)) {
			SessionKiller.kill(session, SessionKiller.ACCESS_DENIED_MODE);
			return;
		}
		final XmlNode xml_request = (XmlNode)message;
		final String session_id = xml_request.getChild("sid").getText();
		final SessionInfo session_info;
		if ((session_info = ServerContext.getSessionManager().findSession(session_id)) == null) {
			SessionKiller.kill(session, SessionKiller.SESSION_ID_ERROR_MODE);
			return;
		}
		String group_name = "";
		if (xml_request.getChild("g") != null) {
			group_name = xml_request.getChild("g").getText().trim();
		}
		final String messge = xml_request.getChild("msg").getText();
		// Stays 1 even when "room_id" names no existing room, so only a missing group gives 2.
		int result = 1;
		final XmlNode response_xml = new XmlNode("Announcement");
		response_xml.setAttribute("userid", session_info.getTag());
		response_xml.setAttribute("msg", messge);
		// When "g" is absent or blank, the announcement goes to all groups and the log says "all
		// groups".
		if (group_name.trim().equals("")) {
			final ChatGroup3[] all_groups;
			for (int count = (all_groups = ChatGroup3.getAllGroups()).length, index = 0; index < count; ++index) {
				all_groups[index].roomBroadcaster.broadcastToAll(response_xml);
			}
		}
		else {
			final ChatGroup3 group;
			if ((group = ChatGroup3.findGroup(group_name)) != null) {
				if (xml_request.getChild("room_id") != null) {
					final Room room;
					if ((room = group.findRoom(xml_request.getChild("room_id").getText())) != null) {
						room.broadcastFiltered(response_xml, null, null, 0);
					}
				}
				else {
					group.roomBroadcaster.broadcastToAll(response_xml);
				}
			}
			else {
				result = 2;
			}
		}
		// Failures while building the log line are swallowed, so the reply below is still sent.
		try {
			final StringBuffer buffer = new StringBuffer();
			buffer.append(session_info.getTag());
			buffer.append("[").append(session.getRemoteAddress().getHostAddress()).append("]");
			buffer.append(" broad cast -- ");
			buffer.append(messge);
			buffer.append(" -- to ");
			buffer.append(group_name.equals("") ? "all groups " : group_name);
			buffer.append(" -- ");
			buffer.append(BroadcastHandler.resultNames[result]);
			ServerContext.getLogger().debug(buffer.toString());
		}
		catch (Exception ex) {}
		final XmlNode response = new XmlNode("BroadcastAPI");
		response.setAttribute("g", group_name);
		response.setAttribute("result", new StringBuilder(String.valueOf(result)).toString());
		session.send(response);
		session_info.touch();
		session.closeAfterFlush();
	}
}
