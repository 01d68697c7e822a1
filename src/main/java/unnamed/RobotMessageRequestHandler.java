/*
 * Sends a logged-in session the robot-message element from its group's server XML, converted to an
 * XmlNode. Unlike most handlers here, it does not require verified status.
 */
package unnamed;

import org.jdom.Element;

/**
 * 機器人訊息
 */
public final class RobotMessageRequestHandler extends AuthenticatedHandler {

    @Override
	public final void handle(SessionHandler handler, Object message) {
        ClientSession clientSession = handler.getSession();
        BuddySession buddySession = authenticate(handler, message);
        if (buddySession == null) {
            return;
        }
        // An authenticated session that is not logged in is closed rather than answered.
        if (!buddySession.isLoggedIn()) {
            ConnectionCloser.closeSession(clientSession);
            return;
        }

        ChatGroup3 server = buddySession.getServer();

        Element robotMessage = server.getDocument().getRootElement().getChild("robot-message");
        XmlNode requestXmlNode = MessageDecoder2.decode(robotMessage);
        buddySession.getSender().send(requestXmlNode);

        server.logDebug(buddySession.getName() + "[ip:"
                        + buddySession.getSender().getRemoteAddress().getHostAddress()
                        + "] request robot message");
    }

}
