package unnamed;

/**
 * Logs the user out ("Logout"): leaves the room, saves the user's data and clears the login, as
 * reset(false) does. The connection stays open, so the client can log in again.
 */
public class ClearWaitHandler extends AuthenticatedHandler {

	@Override
	public final void handle(SessionHandler handler, Object message) {
		XmlNode request = (XmlNode) message;
		BuddySession user;
		if ((user = authenticate(handler, message)) == null) {
			return;
		}
		// A user who is not logged in has nothing to log out of.
		if (!user.isLoggedIn()) {
			return;
		}
		// Monitors are told before reset(false) clears the user's state.
		user.getServer().messageBroadcaster.monitorEvent(user, 2);
		user.clearPendingMessages();
		user.reset(false);
		// The echo goes out after the reset, over the connection that stays open.
		user.getSender().send(request.clone());
	}
}
