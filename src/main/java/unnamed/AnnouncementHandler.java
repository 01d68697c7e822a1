package unnamed;

import org.apache.log4j.Logger;

/**
 * Sends an announcement from a verified user ("Announcement") to one room, given by "room_id", or
 * to every online user of the group. The announcement itself is the only reply.
 */
public class AnnouncementHandler extends AuthenticatedHandler {
	private static final Logger log = Logger.getLogger(AnnouncementHandler.class);

	@Override
	public final void handle(SessionHandler handler, Object message) {
		ClientSession session = handler.getSession();
		XmlNode request = (XmlNode) message;
		BuddySession user;
		if ((user = authenticate(handler, message)) == null) {
			return;
		}
		if (!user.isLoggedIn()) {
			ConnectionCloser.closeSession(session);
			return;
		}
		ChatGroup3 group = user.getServer();
		// An unverified user is only logged; the connection stays open and no reply is sent.
		if (!user.isVerified()) {
			log.warn("Announcement, no permission - " + user.getName());
			return;
		}
		// A missing "msg" child throws here, with no reply.
		String msg = request.getChild("msg").getText();
		XmlNode announcement = new XmlNode("Announcement");
		// The sender's login name goes out as "userid".
		announcement.setAttribute("userid", user.getName());
		announcement.setAttribute("msg", msg);
		// A missing "room_id" and an empty one both mean every online user of the group.
		String roomId = "";
		if (request.getChild("room_id") != null) {
			roomId = request.getChild("room_id").getText();
		}
		// An unknown room id sends nothing.
		if (roomId.length() > 0) {
			Room room = group.findRoom(roomId);
			if (room != null) {
				room.broadcastFiltered(announcement, null, null, 0);
			}
		} else {
			group.roomBroadcaster.broadcastToAll(announcement);
		}
		group.logDebug(user.getName() + "[ip:"
				+ user.getSender().getRemoteAddress().getHostAddress()
				+ "] announcement " + (roomId.length() > 0 ? "to room " + roomId : "to all")
				+ " -- " + msg);
	}
}
