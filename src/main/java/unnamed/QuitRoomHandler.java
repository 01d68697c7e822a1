package unnamed;

import org.apache.log4j.Logger;

/**
 * Takes the user out of the current room ("QuitRoom"). The others in the room get RoomQuitUser;
 * the user gets the request back.
 */
public class QuitRoomHandler extends AuthenticatedHandler {
	private static final Logger log = Logger.getLogger(QuitRoomHandler.class);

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
		Room room = user.getHandler();
		// The client gets no reply in this case.
		if (room == null) {
			log.warn("quit room, the user is in no room - " + user.getName());
			return;
		}
		// The event is sent first, while it can still name the room.
		user.getServer().messageBroadcaster.monitorEvent(user, 4);
		room.removeUser(user, 0);
		user.touchActivity();
		// The request is echoed only after the removal above has run.
		user.getSender().send(request.clone());
	}
}
