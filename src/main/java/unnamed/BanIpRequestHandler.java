/*
 * Answers an authenticated client's request for the blocked IP list. After the session passes the
 * authentication, login and verification checks, the handler reads the entries from the group's
 * base access list. It sends them back as one RequestBanIpSec message with an IpSec child per
 * entry, then logs the request with the client's address.
 */
package unnamed;

import org.apache.log4j.Logger;

public class BanIpRequestHandler extends AuthenticatedHandler {

	private static final org.apache.log4j.Logger logger = Logger.getLogger(BanIpRequestHandler.class);

    /**
     * 要求取得封鎖的 IP 列表
     */
    @Override
	public final void handle(SessionHandler handler, Object message) {
        ClientSession clientSession = handler.getSession();
        // A null session means authenticate rejected the message, so the handler returns without
        // replying and without closing anything here.
        BuddySession buddySession = authenticate(handler, message);
        if (buddySession == null) {
            return;
        }
        if (!buddySession.isLoggedIn()) {
            ConnectionCloser.closeSession(clientSession);
            return;
        }
        if (!buddySession.isVerified()) {
            logger.warn("RequestBanIpSec, no permission - " + buddySession.getName());
            return;
        }

        ChatGroup3 server = buddySession.getServer();

        AccessListManager userService = server.getBaseListManager();

        String[] ipSecArray = userService.getWords();

        // An empty word list still produces a reply: a RequestBanIpSec node with no children.
        XmlNode requestXmlNode = new XmlNode("RequestBanIpSec");
        for (int i = 0; i < ipSecArray.length; i++) {
            XmlNode node = new XmlNode("IpSec");
            node.setText(ipSecArray[i]);
            requestXmlNode.addChild(node);
        }
        buddySession.getSender().send(requestXmlNode);

        server.logDebug(buddySession.getName() + "[ip:"
                        + buddySession.getSender().getRemoteAddress().getHostAddress()
                        + "] request ban ip list");
    }

}
