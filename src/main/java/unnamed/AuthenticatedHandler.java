package unnamed;

/**
 * Base of the handlers that act for the user of a connection.
 */
public abstract class AuthenticatedHandler implements CommandHandler {

	public abstract void handle(SessionHandler sessionHandler, Object message);

	/**
	 * The user of the connection, found through the key that Init attached to it. When there is
	 * none, or it belongs to another connection, the connection is closed and null is returned.
	 */
	protected BuddySession authenticate(SessionHandler sessionHandler, Object message) {
		ClientSession session = sessionHandler.getSession();
		Object key = session.getAttachment();
		BuddySession buddy = key == null ? null : BuddySession.find(key);
		// Comparing by identity rejects a key that belongs to a user whose current connection is
		// not this one.
		if (buddy == null || buddy.getSender() != session) {
			ConnectionCloser.closeSession(session);
			// Callers must return at once on null, as the connection is already closed.
			return null;
		}
		return buddy;
	}
}
