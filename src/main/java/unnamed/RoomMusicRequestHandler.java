/*
 * Sends a logged-in user the music of the room named by the request's "rid" child, looked up in
 * the user's own group. An unknown room is logged as a warning and gets no reply.
 */
package unnamed;

import org.apache.log4j.Logger;

public class RoomMusicRequestHandler extends AuthenticatedHandler {
	private static final Logger logger = Logger.getLogger(RoomMusicRequestHandler.class);

	public RoomMusicRequestHandler() {
		super();
	}

	@Override
	public final void handle(SessionHandler session, Object message) {
		
		final ClientSession clientSession = session.getSession();

		final XmlNode msg = (XmlNode) message;
		
		final BuddySession chatUser = authenticate(session, message);

		if (chatUser == null) {
			return;
		}

		if (!chatUser.isLoggedIn()) {
			ConnectionCloser.closeSession(clientSession);
			return;
		}

		final String roomId = msg.getChild("rid").getText();
		final Room room = chatUser.getServer().findRoom(roomId);
		if (room != null) {
			// The reply is the message built by the room's music, not an echo of the request.
			XmlNode response = room.getMusic().toMessage();
			chatUser.getSender().send(response);
			
		} else {
			logger.warn("request room music error: room is not found");
		}
	}
}
