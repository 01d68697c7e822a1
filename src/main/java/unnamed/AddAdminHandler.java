/*
 * Answers a request whose "rl" child names a target. Only a logged-in, verified user gets a reply:
 * the server's monitor registry runs setRoomOrder(name, false), and the request is cloned and sent
 * back with "r" set to 0, or to 1 when that call returns false.
 */
package unnamed;

import org.apache.log4j.Logger;

public final class AddAdminHandler extends AuthenticatedHandler
{
	private static final Logger log;
	private static int ADMIN_OK;
	private static int ADMIN_NO_PERMISSION;
	
	@Override
	public final void handle(final SessionHandler sessionHandler, final Object message) {
		final ClientSession session = sessionHandler.getSession();
		final XmlNode request = (XmlNode)message;
		BuddySession user;
		if ((user = this.authenticate(sessionHandler, message)) == null) {
			return;
		}
		// A session that authenticates but is not logged in is closed instead of answered.
		if (!user.isLoggedIn()) {
			ConnectionCloser.closeSession(session);
			return;
		}
		final ChatGroup3 server = user.getServer();
		final String nickname = user.getName();
		// An unverified user is logged and gets no reply at all, not an "r" of 1.
		if (!user.isVerified()) {
			AddAdminHandler.log.warn("Add admin, no permission - " + nickname);
			return;
		}
		int result = AddAdminHandler.ADMIN_OK;
		final String name = request.getChild("rl").getText();
		if (!server.getMonitorRegistry().setRoomOrder(name, false)) {
			result = AddAdminHandler.ADMIN_NO_PERMISSION;
		}
		final XmlNode resp = request.clone();
		resp.setAttribute("r", new StringBuilder(String.valueOf(result)).toString());
		user.getSender().send(resp);
	}
	
	static {
		log = Logger.getLogger(AddAdminHandler.class);
		AddAdminHandler.ADMIN_OK = 0;
		AddAdminHandler.ADMIN_NO_PERMISSION =  1;
	}
}
