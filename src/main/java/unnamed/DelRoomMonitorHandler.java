package unnamed;

import org.apache.log4j.Logger;

/**
 * Removes a messenger account of a bot from the monitors of a room ("DRMT"), with the request
 * names of AddRoomMonitorHandler. The bot's entry is dropped too once no room uses it. The code of
 * the room monitor is sent back as "r".
 */
public class DelRoomMonitorHandler extends AuthenticatedHandler {
	private static final Logger log = Logger.getLogger(DelRoomMonitorHandler.class);
	/**
	 * Indexed by the code of RoomMonitor.removeMonitor, which never returns 2.
	 */
	private static String[] resultMessages = { "DEL_ROOM_MONITOR_SUCCESS",
			"DEL_ROOM_MONITOR_ERROR", "DEL_ROOM_MONITOR_ERROR",
			"DEL_ROOM_MONITOR_NO_PERMISSION", "DEL_ROOM_MONITOR_NOT_ADDED" };

	@Override
	public final void handle(SessionHandler handler, Object message) {
		ClientSession session = handler.getSession();
		XmlNode request = (XmlNode) message;
		BuddySession user;
		if ((user = authenticate(handler, message)) == null) {
			return;
		}
		if (!user.isLoggedIn()) {
			// A session that passes authenticate but is not logged in is closed, with no reply.
			ConnectionCloser.closeSession(session);
			return;
		}
		ChatGroup3 group = user.getServer();
		// A missing "rid", "bid" or "msgr" child throws here, with no reply.
		String roomId = request.getChild("rid").getText();
		String botId = request.getChild("bid").getText();
		String account = request.getChild("msgr").getText();
		// Stays 1 (error) when no room has this id, so the reply then carries r="1".
		int result = 1;
		Room room = group.findRoom(roomId);
		// The permission check (verified user or room admin) is left to removeMonitor (code 3).
		if (room != null) {
			result = room.getMonitor().removeMonitor(user, botId, account, false);
		}
		if (result == 3) {
			log.warn("Delete room monitor, no permission - " + user.getName());
		}
		// The reply is the request itself with "r" added.
		XmlNode reply = request.clone();
		reply.setAttribute("r", result + "");
		user.getSender().send(reply);
		// Indexes resultMessages, which has entries for codes 0 to 4 only; this runs after the
		// reply is sent.
		group.logDebug(user.getName() + "[ip:"
				+ user.getSender().getRemoteAddress().getHostAddress()
				+ "] delete room monitor " + account + " from room " + roomId + " -- "
				+ resultMessages[result]);
	}
}
