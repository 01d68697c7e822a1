/*
 * Turns the buddy-list module on or off for a verified, logged-in session; child "e" equal to "1"
 * means on, and any other text means off. The change applies only when the gateway config enables
 * the module and the requested state differs from the group's. It rewrites the enable attribute in
 * the group's server XML and saves the file, and only after a successful save updates the
 * in-memory flag. The reply is the request with a result attribute (0 success, 1 error, 2 module
 * not active), and that code also selects the logged message.
 */
package unnamed;

import com.alsara.core.util.XmlDocuments;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * 開啟和關閉聯絡人功能
 *  <buddy-list enable="Off" />
 */
public class EditBuddyListModuleHandler extends AuthenticatedHandler {

    private static final org.apache.log4j.Logger logger = Logger.getLogger(EditBuddyListModuleHandler.class);

    /**
     * These codes index resultMessages, so they must stay 0, 1 and 2 in that order.
     */
    private static int successCode = 0;
    private static int errorCode = 1;
    private static int notActiveCode = 2;

    private static String[] resultMessages = {"EDIT_BUDDY_LIST_SUCCESS", "EDIT_BUDDY_LIST_ERROR", "EDIT_BUDDY_LIST_NOT_ACTIVE_MODULE"};

    /**
     * 修改開關聯絡人功能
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
            logger.warn("edit buddy list module, no permission - " + name);
            return;
        }

        int result = 0;
        try {
            boolean eq_flag = (server.getGateway().getConfig().isBuddyListEnabled()) ? true : false;
            if (eq_flag) {
                String eValue = requestXmlNode.getChild("e").getText();
                boolean e = eValue.equals("1");

                // Requesting the state already in effect counts as success and does not touch the
                // file.
                if (server.isBuddyListEnabled() != e) {
                    // The document edit and the save run under the group's sync lock, so they do
                    // not interleave with other code that holds server.getSyncLock().
                    synchronized (server.getSyncLock()) {
                        Document xmlDocument = server.getDocument();
                        Element root = xmlDocument.getRootElement();
                        Element module = root.getChild("Modules");
                        Element element = module.getChild("buddy-list");
                        element.setAttribute("enable", e ? "On" : "Off");

                        boolean ok = XmlDocuments.write(xmlDocument, server.getServerXmlPath());
                        if (ok) {
                            server.setBuddyListEnabled(e);
                            result = successCode;
                        } else {
                            // When the save fails, the attribute is set back from the current
                            // flag, so the in-memory document matches the unchanged setting again.
                            element.setAttribute("enable", (server.isBuddyListEnabled() ? "On" : "Off"));
                            result = errorCode;
                        }
                    }
                } else {
                    result = successCode;
                }
            } else {
                result = notActiveCode;
            }
        } catch (Exception exp) {
            result = errorCode;
        }

        XmlNode outXmlNode = requestXmlNode.clone();
        outXmlNode.setAttribute("result", result + "");
        buddySession.getSender().send(outXmlNode);

        server.logDebug(buddySession.getName() + "[ip:"
                        + buddySession.getSender().getRemoteAddress().getHostAddress()
                        + "] edit buddy list module -- "
                        + resultMessages[result]);
    }

}
