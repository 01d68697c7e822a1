/*
 * Returns a group's client XML, but only when the configured mode equals 3, after the same address
 * and session id checks as the other group handlers. The client document has its comments
 * stripped, is converted to an XmlNode, and is sent as the child of a GetClientXmlAPI element
 * whose g attribute names the group. The session is then touched and the connection closes after
 * flushing.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;
import com.alsara.jchat.ServerBootstrap;

/**
 * Returns the client xml of a group.
 */
public class GetClientXmlHandler implements CommandHandler {
	
	private static final Logger log = Logger.getLogger(GetClientXmlHandler.class);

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
		// The name is trimmed, so surrounding whitespace in g changes neither the document loaded
		// nor the name echoed back.
		String gpname = req.getChild("g").getText().trim();
		
		//write log
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(sessionInfo.getTag());
			sb.append("[").append(s.getRemoteAddress().getHostAddress()).append("]");
			sb.append(" get client xml -- ");
			sb.append(gpname);
			ServerContext.getLogger().debug(sb.toString());
		} catch (Exception e) {
			
		}
		
		XmlNode m = new XmlNode("GetClientXmlAPI");
		m.setAttribute("g", gpname);
		Document doc = GroupManager.getClientXml(gpname);
		
		// When the group has no client document, the reply is still sent as an empty
		// GetClientXmlAPI element.
		if(doc != null)
		{
			Element element = doc.getRootElement();
			element = XmlDocuments.stripComments(element);
			XmlNode xmlNode = MessageDecoder2.decode(element);
			m.addChild(xmlNode);
		}
		s.send(m);

		sessionInfo.touch();
		s.closeAfterFlush();
	}
}
