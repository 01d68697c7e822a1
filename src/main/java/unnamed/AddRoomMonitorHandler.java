package unnamed;

import org.apache.log4j.Logger;

/**
 * Adds a messenger account of a bot as a monitor of a room ("ARMT"). The room is "rid", the bot
 * "bid" (its id) and the account "msgr", the names the room monitor list uses. The checks and the
 * saving are the room monitor's; its code is sent back as "r".
 */
public class AddRoomMonitorHandler extends AuthenticatedHandler {
	private static final Logger log = Logger.getLogger(AddRoomMonitorHandler.class);
	/**
	 * Indexed by the code of RoomMonitor.addMonitor.
	 */
	private static String[] resultMessages = { "ADD_ROOM_MONITOR_SUCCESS",
			"ADD_ROOM_MONITOR_ERROR", "ADD_ROOM_MONITOR_CLOSED",
			"ADD_ROOM_MONITOR_NO_PERMISSION", "ADD_ROOM_MONITOR_ALREADY_ADDED",
			"ADD_ROOM_MONITOR_LIMIT" };

	@Override
	public final void handle(SessionHandler handler, Object message) {
		ClientSession session = handler.getSession();
		XmlNode request = (XmlNode) message;
		BuddySession user;
		// A connection that fails authentication has already been closed by authenticate.
		if ((user = authenticate(handler, message)) == null) {
			return;
		}
		// A session that is not logged in is closed without a reply.
		if (!user.isLoggedIn()) {
			ConnectionCloser.closeSession(session);
			return;
		}
		ChatGroup3 group = user.getServer();
		// A missing "rid", "bid" or "msgr" child throws here, with no reply.
		String roomId = request.getChild("rid").getText();
		String botId = request.getChild("bid").getText();
		String account = request.getChild("msgr").getText();
		// Code 1 (ADD_ROOM_MONITOR_ERROR) is sent when the room id is unknown.
		int result = 1;
		Room room = group.findRoom(roomId);
		// The permission check (verified user or room admin) is left to addMonitor (code 3).
		if (room != null) {
			result = room.getMonitor().addMonitor(user, botId, account);
		}
		if (result == 3) {
			log.warn("Add room monitor, no permission - " + user.getName());
		}
		// The reply is a copy of the request, so the client gets its own rid, bid and msgr back
		// with "r" added.
		XmlNode reply = request.clone();
		reply.setAttribute("r", result + "");
		user.getSender().send(reply);
		// Codes from addMonitor must stay within 0 to 5, the indexes of resultMessages, or this
		// throws after the reply has been sent.
		group.logDebug(user.getName() + "[ip:"
				+ user.getSender().getRemoteAddress().getHostAddress()
				+ "] add room monitor " + account + " to room " + roomId + " -- "
				+ resultMessages[result]);
	}
}
