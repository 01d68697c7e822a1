/*
 * Marks a logged-in user as active and then broadcasts a "Typing" notice with the user's name to
 * the user's current room, filtered at ServerBootstrap.levelOne.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * Handles the user typing message.
 * </p>
 * 
 */
public class TypingHandler extends AuthenticatedHandler {
	private static Logger logger = Logger.getLogger(TypingHandler.class);

	@Override
	public final void handle(SessionHandler session, Object message) {

		ClientSession clientSession = session.getSession();

		BuddySession chatUser = authenticate(session, message);

		if (chatUser == null) {
			return;
		}

		if (!chatUser.isLoggedIn()) {
			ConnectionCloser.closeSession(clientSession);
			return;
		}
		
		// A user who is not in a room gets a warning logged and no broadcast.
		final Room chatRoom = chatUser.getHandler();
		if (chatRoom == null) {
			logger.warn("login room is null, ignore typing message");
			return;
		}

		/** touch the user's activity. * */
		chatUser.touchActivity();

		XmlNode typingMsg = new XmlNode("Typing");
		typingMsg.setAttribute("user", chatUser.getName());
		chatRoom.broadcastFiltered(typingMsg, null, null, ServerBootstrap.levelOne);

		// Debug logging is skipped when logMode is 3.
		if (ServerBootstrap.logMode != 3) {
			logger.debug(chatUser.getName() + " typing");			
		}
	}
}
