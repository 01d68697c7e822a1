/*
 * Sends a verified, logged-in session one configuration element chosen by the request's "mode"
 * child. The element is wrapped in a RequestIDB reply whose mode attribute says which one was
 * sent. Modes 1, 2, 3 and 5 load the root element of a document owned by the group's user channel,
 * and mode 4 takes the auth-url element of the group's server XML. Any other value is reported as
 * mode 0 with no payload.
 */
package unnamed;

import com.alsara.core.util.XmlDocuments;
import com.alsara.jchat.ServerBootstrap;
import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * 取得整合資料庫內容
 */
public final class IntegratedDatabaseRequestHandler extends AuthenticatedHandler {

	private static final org.apache.log4j.Logger logger = Logger.getLogger(IntegratedDatabaseRequestHandler.class);

    /**
     * 取得資料庫內容
     * 
     * @param handler   連接管理者
     * @param message   訊息
     */
    @Override
	public final void handle(SessionHandler handler, Object message) {
        ClientSession clientSession = handler.getSession();
        XmlNode requestXmlNode = (XmlNode)message;

        BuddySession buddySession = authenticate(handler, message);
        if (buddySession == null) {
            return;
        }
        if (!buddySession.isLoggedIn()) {
            ConnectionCloser.closeSession(clientSession);
            return;
        }

        ChatGroup3 server = buddySession.getServer();
        String name = buddySession.getName();
        if (!buddySession.isVerified()) {
            logger.warn("Request integrated database , no permission - " + name);
            return;
        }

        int mode = 0;
        try {
            // A missing or non-numeric mode falls back to 0, which produces an empty reply.
            mode = Integer.parseInt(requestXmlNode.getChild("mode").getText());
        } catch (Exception exp) {
            mode = 0;
        }

        Element xmlElement = null;
        if (mode == 1) {
            xmlElement = server.userChannel.encoder.loadDocument().getRootElement();
        } else if (mode == 2) {
            xmlElement = server.userChannel.database.loadDocument().getRootElement();
        } else if (mode == 3) {
            xmlElement = server.userChannel.roomHandler.loadDocument().getRootElement();
        } else if (mode == 5) {
            xmlElement = server.userChannel.userHandler.loadDocument().getRootElement();
        } else if (mode == 4) {
            xmlElement = server.getDocument().getRootElement().getChild("auth-url");
        } else {
            // Because the mode is normalised here, a request for mode 7 is answered and logged as
            // mode 0.
            mode = 0;
        }

        XmlNode outXmlNode = new XmlNode("RequestIDB");
        outXmlNode.setAttribute("mode", mode + "");
        // xmlElement stays null for mode 0, and also for mode 4 when the server XML has no
        // auth-url element; in both cases only the mode attribute is sent.
        if (xmlElement != null) {
            XmlDocuments.stripComments(xmlElement);
            outXmlNode.addChild(MessageDecoder2.decode(xmlElement));
        }
        buddySession.getSender().send(outXmlNode);

        // protocolNames must hold an entry for every mode this method can report, including "0",
        // because toString is called on the lookup result.
        server.logDebug(buddySession.getName() + "[ip:"
                        + buddySession.getSender().getRemoteAddress().getHostAddress()
                        + "] request integrated database mode -- "
                        + ServerBootstrap.protocolNames.get(String.valueOf(mode))
                                                        .toString());
    }

}
