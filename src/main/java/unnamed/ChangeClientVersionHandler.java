/*
 * Changes the client version for a group through the bot manager, using the same gate as the other
 * mode-3 API handlers: mode 3, an allowed address and a known "sid", or else it returns or kills
 * the session. The trimmed "g" group name and the "v" version go to changeClientVersion. The
 * returned code selects the log text and is echoed in a "ChangeClientVersionAPI" reply, and the
 * connection closes after the flush.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class ChangeClientVersionHandler implements CommandHandler
{
	static {
		Logger.getLogger(ChangeClientVersionHandler.class);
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
		final String group_name = xml_request.getChild("g").getText().trim();
		final String client_version = xml_request.getChild("v").getText();
		// The code is used as an index into GroupManager.changeClientVersionMessages. If it falls
		// outside that array, the surrounding try catches the error, so only the log line is lost.
		final int result = ServerContext.getBotManager().changeClientVersion(client_version, group_name);
		try {
			final StringBuffer buffer = new StringBuffer();
			buffer.append(session_info.getTag());
			buffer.append("[").append(session.getRemoteAddress().getHostAddress()).append("]");
			buffer.append(" change client version to version ");
			buffer.append(client_version);
			buffer.append(" -- ");
			buffer.append(group_name);
			buffer.append(" -- ");
			buffer.append(GroupManager.changeClientVersionMessages[result]);
			ServerContext.getLogger().debug(buffer.toString());
		}
		catch (Exception ex) {}
		final XmlNode response_xml = new XmlNode("ChangeClientVersionAPI");
		response_xml.setAttribute("g", group_name);
		response_xml.setAttribute("v", client_version);
		response_xml.setAttribute("result", new StringBuilder(String.valueOf(result)).toString());
		session.send(response_xml);
		session_info.touch();
		session.closeAfterFlush();
	}
}
