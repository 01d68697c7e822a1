/*
 * Handles a room deletion request from a logged-in user. A verified user has the room removed from
 * the server. A DelRoom reply carries the result code and room id, and the outcome is logged with
 * the caller's IP.
 */
package unnamed;

import org.apache.log4j.Logger;

public class DelRoomHandler extends AuthenticatedHandler {

	private static final Logger log = Logger.getLogger(
			DelRoomHandler.class);

	private static String[] resultMessages = new String[]{
			"DELROOM_SUCCESS",					 //0
			"DELROOM_NOT_PERMISSION",			 //1
			"DELROOM_ERROR"};					//2

	/**
	 * Creates a new instance of DelRoomHandler
	 */
	public DelRoomHandler() {

	}

	@Override
	public final void handle(SessionHandler handler, Object message) {
		ClientSession session = handler.getSession();
		XmlNode nodeRoot = (XmlNode) message;

		BuddySession buddySession = authenticate(handler, message);

		if (buddySession == null)
			return;

		if (!buddySession.isLoggedIn()) {
			ConnectionCloser.closeSession(session);
			return;
		}

		ChatGroup3 server = buddySession.getServer();

		String roomId = null;

		// A missing id child ends the request with an error log and no reply.
		try {
			roomId = nodeRoot.getChild("id").getText();
		} catch (Exception ex) {
			log.error("error param info: " + ex);
			return;
		}

		// The code indexes resultMessages: 0 means removed, 1 means the sender is unverified, and
		// 2 means removeRoom found no room with that id.
		int resultCode = 0;

		if (!buddySession.isVerified()) {
			resultCode = 1;
		} else {

			Room delRoom = server.removeRoom(roomId);

			if (delRoom == null)
				resultCode = 2;
		}

		XmlNode responseRoot = new XmlNode("DelRoom");
		responseRoot.setAttribute("result", resultCode + "");
		responseRoot.setAttribute("id", roomId);

		buddySession.getSender().send(responseRoot);
		server.logDebug(buddySession.getName() + "[ip:" + buddySession.getSender().getRemoteAddress().getHostAddress() + "] del room " + roomId + " -- " + resultMessages[resultCode]);
	}
}
