/*
 * Handles an API request that writes a group's server XML, and acts only in mode 3. The caller's
 * address is checked and its sid must match a known session. The Group child is then turned into a
 * JDOM document and handed to the bot manager. The result code is logged and returned in an
 * EditServerXmlAPI node, and the connection closes once that reply is flushed.
 */
package unnamed;

import com.alsara.core.util.XmlUtil;
import org.apache.log4j.Logger;
import org.jdom.Document;

import com.alsara.jchat.ServerBootstrap;

public class EditServerXmlHandler implements CommandHandler {

	private final static Logger log = Logger.getLogger(
			EditServerXmlHandler.class);

	/**
	 * Creates a new instance of EditServerXmlHandler
	 */
	public EditServerXmlHandler() {

	}

	public final void handle(SessionHandler handler, Object message) {

		// only available in licence mode 3
		boolean connectMode = ServerBootstrap.getCurrentServer().getConfig().getMode() == 3;

		if (!connectMode)
			return;

		ClientSession session = handler.getSession();

		// A failed address check or session lookup kills the connection with a mode-specific code
		// instead of replying.
		boolean allowResult = IpAccessChecker.isAddressAllowed(session);

		if (!allowResult) {
			SessionKiller.kill(session, SessionKiller.ACCESS_DENIED_MODE);
			return;
		}

		XmlNode nodeRoot = (XmlNode) message;
		String sid = nodeRoot.getChild("sid").getText();
		SessionInfo sessionInfo = (ServerContext.getSessionManager().findSession(sid));

		if (sessionInfo == null) {
			SessionKiller.kill(session, SessionKiller.SESSION_ID_ERROR_MODE);
			return;
		}

		String groupId = nodeRoot.getChild("g").getText().trim();
		XmlNode serverNode = nodeRoot.getChild("Group");
		Document serverXmlDoc = new Document(XmlUtil.toElement(serverNode));

		int resultCode = ServerContext.getBotManager().writeServerXml(groupId, serverXmlDoc);

		// Logging failures are ignored, so the reply is still sent. resultCode also indexes
		// GroupManager.writeXmlMessages here.
		try {
			StringBuffer buffer = new StringBuffer();
			buffer.append(sessionInfo.getTag());
			buffer.append("[").append(session.getRemoteAddress().getHostAddress()).append("]");
			buffer.append(" edit server xml -- ");
			buffer.append(groupId);
			buffer.append(" -- ").append(GroupManager.writeXmlMessages[resultCode]);
			ServerContext.getLogger().debug(buffer.toString());
		} catch (Exception err) {

		}

		XmlNode loadServerNode = new XmlNode("EditServerXmlAPI");
		loadServerNode.setAttribute("g", groupId);
		loadServerNode.setAttribute("result", resultCode + "");
	
		session.send(loadServerNode);
		sessionInfo.touch();
		
		session.closeAfterFlush();
	}
}
