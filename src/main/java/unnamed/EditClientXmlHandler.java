package unnamed;

import com.alsara.core.util.XmlUtil;
import org.jdom.Document;

import com.alsara.jchat.ServerBootstrap;

/**
 * Super-admin API "EditClientXmlAPI": writes a group's client.xml from the request's child.
 */
public class EditClientXmlHandler implements CommandHandler {

	public final void handle(SessionHandler handler, Object message) {

		// only available while the server runs in mode 3
		if (ServerBootstrap.getCurrentServer().getConfig().getMode() != 3)
			return;

		ClientSession session = handler.getSession();

		// A refused address is killed before the sid is read.
		if (!IpAccessChecker.isAddressAllowed(session)) {
			SessionKiller.kill(session, SessionKiller.ACCESS_DENIED_MODE);
			return;
		}

		XmlNode nodeRoot = (XmlNode) message;
		// A missing "sid" or "g" child throws here, before any reply.
		String sid = nodeRoot.getChild("sid").getText();
		SessionInfo sessionInfo = ServerContext.getSessionManager().findSession(sid);

		if (sessionInfo == null) {
			SessionKiller.kill(session, SessionKiller.SESSION_ID_ERROR_MODE);
			return;
		}

		String groupId = nodeRoot.getChild("g").getText().trim();
		// the new client.xml is the request's child element
		XmlNode clientNode = (XmlNode) nodeRoot.getChildren().get(0);
		Document clientXmlDoc = new Document(XmlUtil.toElement(clientNode));

		int resultCode = ServerContext.getBotManager().writeClientXml(groupId, clientXmlDoc);

		// A failure while building the log line is ignored, so the reply is still sent.
		try {
			StringBuffer buffer = new StringBuffer();
			buffer.append(sessionInfo.getTag());
			buffer.append("[").append(session.getRemoteAddress().getHostAddress()).append("]");
			buffer.append(" edit client xml -- ");
			buffer.append(groupId);
			// An out-of-range resultCode throws here and is swallowed by the catch.
			buffer.append(" -- ").append(GroupManager.writeXmlMessages[resultCode]);
			ServerContext.getLogger().debug(buffer.toString());
		} catch (Exception err) {

		}

		XmlNode reply = new XmlNode("EditClientXmlAPI");
		reply.setAttribute("g", groupId);
		reply.setAttribute("result", resultCode + "");

		session.send(reply);
		sessionInfo.touch();

		// One request per connection: the session closes once the reply is flushed.
		session.closeAfterFlush();
	}
}
