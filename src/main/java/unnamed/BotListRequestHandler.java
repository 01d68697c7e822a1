/*
 * Returns the bot client list to a verified, logged-in session, but only when the server is not in
 * licence mode 3 and the group has the remote controller enabled. Every other case ends without a
 * reply, and an authenticated session that is not logged in is closed.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class BotListRequestHandler extends AuthenticatedHandler {

    private static final org.apache.log4j.Logger logger = Logger.getLogger(BotListRequestHandler.class);

    /**
     * 要求取得機器人列表
     */
    @Override
	public final void handle(SessionHandler handler, Object message) {
        // Opposite gate to the API handlers: in licence mode 3 this request is ignored.
        if (ServerBootstrap.getCurrentServer().getConfig().getMode() == 3) {
            return;
        }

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
            logger.warn("Request bot list, no permission - " + name);
            return;
        }

        // With the remote controller disabled, the request is dropped silently.
        // ServerBootstrap.writeClients receives a clone of the request, not the received node.
        boolean isBotServer = server.isRemoteControllerEnabled();
        if (isBotServer) {
            requestXmlNode = requestXmlNode.clone();
            XmlNode outXmlNode = ServerBootstrap.writeClients(requestXmlNode);
            buddySession.getSender().send(outXmlNode);
        }
    }

}
