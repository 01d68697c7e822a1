/*
 * Replies to a verified session with a clone of the request plus the monitor XML of the room named
 * in child "rid". Unlike the other handlers here, it checks verification but never the logged-in
 * state.
 */
package unnamed;

import org.apache.log4j.Logger;

/**
 * 取得聊天室的監控資訊
 */
public class RoomMonitorRequestHandler extends AuthenticatedHandler {

    private static final org.apache.log4j.Logger logger = Logger.getLogger(RoomMonitorRequestHandler.class);

    /**
     * 要求取得聊天室的狀態
     */
    @Override
	public final void handle(SessionHandler handler, Object message) {
        XmlNode requestXmlNode = (XmlNode)message;

        BuddySession buddySession = authenticate(handler, message);
        if (buddySession == null) {
            return;
        }
        String name = buddySession.getName();

        if (!buddySession.isVerified()) {
            logger.warn("Request room monitor, no permission - " + name);
            return;
        }

        String roomId = requestXmlNode.getChild("rid").getText();
        Room room = buddySession.getServer().findRoom(roomId);
        // An unknown room ID ends the request silently, with no reply and nothing logged.
        if (room == null) {
            return;
        }

        XmlNode outXmlNode = requestXmlNode.clone();
        XmlNode xmlNode = room.getMonitor().toXml();
        outXmlNode.addChild(xmlNode);
        buddySession.getSender().send(outXmlNode);
    }

}
