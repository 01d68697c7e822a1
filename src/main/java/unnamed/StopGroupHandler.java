/*
 * Stops a named chat group on request, but only when the server runs in mode 3. The caller's
 * address must pass the access check and its sid must match a known session; either failure kills
 * the connection. The stop status is logged and sent back in a StopGroupAPI reply. The session is
 * then touched, and the connection closes once the reply is flushed.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class StopGroupHandler implements CommandHandler
{

	private static final Logger	LOG	= Logger.getLogger(StopGroupHandler.class);

	public final void handle(SessionHandler f, Object o)
	{
		boolean flexChat = ServerBootstrap.getCurrentServer().getConfig()
				.getMode() == 3 ? true : false;
		// Any other mode returns with no reply and no close.
		if (!flexChat)
		{
			return;
		}

		ClientSession clientSession = f.getSession();
		if (!IpAccessChecker.isAddressAllowed(clientSession))
		{
			SessionKiller.kill(clientSession, SessionKiller.ACCESS_DENIED_MODE);
			return;
		}

		XmlNode xmlNode = (XmlNode) o;
		String sessionId = xmlNode.getChild("sid").getText();
		SessionInfo info = ServerContext.getSessionManager().findSession(
				sessionId);

		if (info == null)
		{
			SessionKiller.kill(clientSession, SessionKiller.SESSION_ID_ERROR_MODE);
			return;
		}
		String groupName = xmlNode.getChild("g").getText();
		groupName = groupName.trim();

		// ======= stop chat group ============//
		int status = ServerContext.getBotManager().stopGroup(groupName);

		// ======= log event ===============//
		try
		{
			StringBuffer msg = new StringBuffer();

			msg.append(info.getTag());
			msg.append("[").append(clientSession.getRemoteAddress().getHostAddress())
					.append("]");
			msg.append(" stop group -- ");
			msg.append(groupName);
			msg.append(" -- ");
			// The status indexes stopGroupMessages. A failure while building or writing the log
			// line is ignored, so the reply is still sent.
			msg.append(GroupManager.stopGroupMessages[status]);

			ServerContext.getLogger().debug(msg.toString());
		}
		catch (Exception e)
		{
		}

		// ====== send response ===========/
		XmlNode node = new XmlNode("StopGroupAPI");
		node.setAttribute("g", groupName);
		node.setAttribute("result", new StringBuilder(String.valueOf(status)).toString());
		clientSession.send(node);

		info.touch();

		clientSession.closeAfterFlush();

	}
}
