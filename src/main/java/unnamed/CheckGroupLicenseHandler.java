/*
 * Reports a group's license status, but only when the configured mode equals 3. After the address
 * and session id checks, it asks the bot manager to check the group license. It replies with a
 * clone of the request carrying the status as result, plus a role node when one is returned. The
 * session is then touched and the connection closes once flushed.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * used to check if group account is valid or not
 * 
 */
public class CheckGroupLicenseHandler implements CommandHandler {
	
	private static final Logger log = Logger.getLogger(CheckGroupLicenseHandler.class);

	public final void handle(SessionHandler handler, Object message) {
		boolean isWebMode = (ServerBootstrap.getCurrentServer().getConfig().getMode() == 3);
		if (!isWebMode) {
			return;
		}
		
		ClientSession s = handler.getSession();
		if (!IpAccessChecker.isAddressAllowed(s)) {
			SessionKiller.kill(s,SessionKiller.ACCESS_DENIED_MODE);
			return;
		}		
		XmlNode req = (XmlNode) message;

		String sid = req.getChild("sid").getText();
		SessionInfo sessionInfo = ServerContext.getSessionManager().findSession(sid);
		if (sessionInfo == null) {
			SessionKiller.kill(s,SessionKiller.SESSION_ID_ERROR_MODE);
			return;
		}
		String gpname = req.getChild("g").getText().trim();
		// The returned array holds the status as a String at index 0 and an XmlNode or null at
		// index 1.
		Object[] status_role = ServerContext.getBotManager().checkGroupLicense(gpname);
		
		// A non-numeric status throws NumberFormatException out of the handler before any reply is
		// sent.
		int status = Integer.parseInt(((String)status_role[0]));
		XmlNode roleNode = ((XmlNode)status_role[1]);
		
		//write log
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(sessionInfo.getTag());
			sb.append("[").append(s.getRemoteAddress().getHostAddress()).append("]");
			sb.append(" check group license -- ");
			sb.append(gpname);
			sb.append(" -- ");
			// The status also indexes checkGroupLicenseMessages; a status outside that array is
			// caught below, and only the log line is lost.
			sb.append(GroupManager.checkGroupLicenseMessages[status]);
			ServerContext.getLogger().debug(sb.toString());
		} catch (Exception e) {
			
		}
		
		XmlNode m = req.clone();
		m.setAttribute("result", String.valueOf(status));
		if(roleNode != null)
		{
			m.addChild(roleNode);
		}
		s.send(m);

		sessionInfo.touch();
		s.closeAfterFlush();
	}
}
