package unnamed;

/**
 * Disconnects clients, and holds the notices sent to a client just before it is disconnected.
 * </p>
 * <p>
 * Each notice is a <code>&lt;Close code="..."/&gt;</code> message; the code tells the client the
 * reason.
 * </p>
 */
public final class ConnectionCloser {

	/** Time expired, or an outdated client. */
	public static final XmlNode MSG_1 = notice("1");

	/** No such group, or the group is not running. */
	public static final XmlNode MSG_2 = notice("2");

	/** The address is banned. */
	public static final XmlNode MSG_3 = notice("3");

	/** Too many connections. */
	public static final XmlNode MSG_4 = notice("4");

	/** Disconnected by the server. */
	public static final XmlNode MSG_5 = notice("5");

	/** Wrong client version or no domain. */
	public static final XmlNode MSG_6 = notice("6");

	/** Wrong site key. */
	public static final XmlNode MSG_7 = notice("7");

	/** The domain is not allowed. */
	public static final XmlNode MSG_10 = notice("10");

	/** The administrator account was removed. */
	public static final XmlNode MSG_11 = notice("11");

	/** The ban list is active. */
	public static final XmlNode MSG_12 = notice("12");

	/** The move was refused. */
	public static final XmlNode MSG_13 = notice("13");

	/** The ban list is active (limited licence or enabled gateway). */
	public static final XmlNode MSG_14 = notice("14");

	/** Removed by a ban. */
	public static final XmlNode KICK_NOTICE = notice("kick");

	/**
	 * The notices are shared static nodes, so a caller that needs to change one must clone it
	 * first.
	 */
	private static XmlNode notice(String code) {
		return new XmlNode("Close").setAttribute("code", code);
	}

	/**
	 * Unregisters the user of the connection, then closes the connection.
	 */
	public static void closeSession(ClientSession session) {
		// A null session is ignored, so callers need no check.
		if (session == null) {
			return;
		}
		// A connection that never passed Init has no user.
		Object key = session.getAttachment();
		// Only the caller that removes the user resets it.
		BuddySession user = (key == null) ? null : BuddySession.unregister(key);
		if (user != null) {
			// reset(true) is the disconnect: it leaves the room, saves the user's data, removes the
			// user from the group and tells the monitors
			user.reset(true);
		}
		// Runs also when there was no user; closing on flush lets a notice sent just before, such
		// as KICK_NOTICE, still reach the client.
		session.closeSession(0);
	}
}
