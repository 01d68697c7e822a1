/*
 * Serves a group's server XML over a one-shot API connection, and only in licence mode 3. The
 * caller must pass the IP access check and present a known session ID in "sid"; any failure ends
 * the session through SessionKiller. The reply is a GetServerXmlAPI node with the trimmed group
 * name and, when the group exists, its server document with comments stripped. After that, the
 * session info is touched and the connection closes once the reply is flushed.
 */
package unnamed;

import com.alsara.core.util.XmlDocuments;
import com.alsara.jchat.ServerBootstrap;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * 取得群組的伺服器 XML
 */
public class ServerXmlRequestHandler implements CommandHandler {

    private static final org.apache.log4j.Logger logger = Logger.getLogger(ServerXmlRequestHandler.class);

    @Override
	public final void handle(SessionHandler handler, Object message) {
        // Served only in licence mode 3, and the connection closes after the reply.
        if (ServerBootstrap.getCurrentServer().getConfig().getMode() != 3) {
            return;
        }

        ClientSession clientSession = handler.getSession();
        // The address check comes before any parsing of the message, so a rejected client never
        // reaches the session lookup.
        if (!IpAccessChecker.isAddressAllowed(clientSession)) {
            SessionKiller.kill(clientSession, SessionKiller.ACCESS_DENIED_MODE);
            return;
        }

        XmlNode requestXmlNode = (XmlNode)message;
        String sid = requestXmlNode.getChild("sid").getText();
        SessionInfo sessionInfo = ServerContext.getSessionManager().findSession(sid);
        if (sessionInfo == null) {
            SessionKiller.kill(clientSession, SessionKiller.SESSION_ID_ERROR_MODE);
            return;
        }

        String groupName = requestXmlNode.getChild("g").getText().trim();
        // Logging is wrapped so that any exception while building or writing the log line does not
        // stop the reply.
        try {
            StringBuffer log = new StringBuffer();
            log.append(sessionInfo.getTag());
            log.append("[").append(clientSession.getRemoteAddress().getHostAddress()).append("]");
            log.append(" get server xml -- ");
            log.append(groupName);
            ServerContext.getLogger().debug(log.toString());
        } catch (Exception exp) {
        }

        XmlNode outXmlNode = new XmlNode("GetServerXmlAPI");
        outXmlNode.setAttribute("g", groupName);

        Document serverXmlDocument = GroupManager.getServerXml(groupName);
        // An unknown group still gets a reply, carrying only the g attribute and no child.
        if (serverXmlDocument != null) {
            Element serverElement = XmlDocuments.stripComments(serverXmlDocument.getRootElement());
            outXmlNode.addChild(MessageDecoder2.decode(serverElement));
        }
        clientSession.send(outXmlNode);

        sessionInfo.touch();

        clientSession.closeAfterFlush();
    }

}
