package unnamed;

import org.apache.log4j.Logger;

/**
 * Kicks a user out of the kicker's room ("Kick"), for a verified user or an admin of that room.
 * The user is named by "userid", as in RoomQuitUser; verified users cannot be kicked. The kicked
 * user is kept out of the room for the group's kick-ban time. The result goes back to the kicker:
 * 0 kicked, 1 not in the room.
 */
public class KickUserHandler extends AuthenticatedHandler {
	private static final Logger log = Logger.getLogger(KickUserHandler.class);

	@Override
	public final void handle(SessionHandler handler, Object message) {
		ClientSession session = handler.getSession();
		XmlNode request = (XmlNode) message;
		BuddySession user;
		if ((user = authenticate(handler, message)) == null) {
			return;
		}
		if (!user.isLoggedIn()) {
			// A kick before login closes the connection.
			ConnectionCloser.closeSession(session);
			return;
		}
		Room room = user.getHandler();
		// Refusals here and below send no reply.
		if (room == null) {
			log.warn("kick, the user is in no room - " + user.getName());
			return;
		}
		if (!user.isVerified() && !room.isAdminUser(user)) {
			log.warn("kick, no permission - " + user.getName());
			return;
		}
		// A missing "userid" child throws here, with no reply.
		String userId = request.getChild("userid").getText();
		BuddySession target = room.findUser(userId);
		// An unknown userid leaves target null, and the reply gets result 1.
		if (target != null && target.isVerified()) {
			log.warn("kick, no permission to kick " + userId + " - " + user.getName());
			return;
		}
		int result = 1;
		if (target != null) {
			// The event is sent first, while it can still name the room.
			user.getServer().messageBroadcaster.monitorEvent(target, 6);
			room.removeUser(target, 1, user.getName());
			result = 0;
		}
		// A copy of the request, so the reply carries the same userid back to the kicker.
		XmlNode reply = request.clone();
		reply.setAttribute("result", result + "");
		user.getSender().send(reply);
		user.getServer().logInfo(user.getName() + " kick " + userId + " -- room "
				+ room.getName() + "(" + room.getId() + ") -- " + (result == 0 ? "success" : "not in room"));
	}
}
