/*
 * Handles a remote request to remove a client by id. After the authentication, login and
 * verification checks, it calls ServerBootstrap.removeClient against the group's monitor registry
 * and echoes the request back with the result in attribute r.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class DeleteBotHandler extends AuthenticatedHandler {
	private static final Logger log = Logger.getLogger(DeleteBotHandler.class);

	@Override
	public final void handle(SessionHandler handler, Object message) {
		// This is the inverse of the other admin handlers: it refuses to run when the licence
		// mode is 3.
		boolean isOpen = ServerBootstrap.getCurrentServer().getConfig().getMode() == 3;
        if (isOpen) {
            return;
        }
		int result;
		ClientSession session = handler.getSession();
		XmlNode request = (XmlNode)message;
		BuddySession user;
		if ((user = authenticate(handler, message)) == null) {
			return;
		}
		// A user who is authenticated but not logged in has the connection closed instead of
		// getting an answer.
		if (!user.isLoggedIn()) {
			ConnectionCloser.closeSession(session);
			return;
		}
		ChatGroup3 group = user.getServer();
		String attendee = user.getName();
		if (!user.isVerified()) {
			log.warn("Del bot, no permission - " + attendee);
			return;
		}
		// When remote control is disabled, no reply is sent.
		if (group.isRemoteControllerEnabled()) {
			String id = request.getChild("id").getText();
			result = ServerBootstrap.removeClient(id, group.getMonitorRegistry());
			XmlNode reply;
			(reply = request.clone()).setAttribute("r", result + "");
			user.getSender().send(reply);
		}
	}
}
