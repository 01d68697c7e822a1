package unnamed;

import org.apache.log4j.Logger;

/**
 * Bans or unbans a user name for a verified user ("BanUser"), then closes the connection of an
 * online unverified user with that name.
 */
public class BanUserHandler extends AuthenticatedHandler {
	private static final Logger logger = Logger.getLogger(BanUserHandler.class);
	/**
	 * Indexed by the result sent back; a successful unban is reported as 4.
	 */
	private static String[] resultMessages = { "BANUSER_SUCCESS",
			"BANUSER_ALLREADY_BAN", "BANUSER_ERROR", "BANUSER_NOT_IN_BANLIST",
			"UNBANUSER_SUCCESS" };

	@Override
	public final void handle(SessionHandler sh, Object aMessage) {
		ClientSession session = sh.getSession();
		XmlNode req = (XmlNode) aMessage;
		// result indexes resultMessages at the end, so it must stay within 0 to 4.
		int result, action = 0;
		BuddySession buddy = authenticate(sh, aMessage);
		if (buddy == null)
			return;
		// A session that authenticated but is not logged in is closed instead of answered.
		if (!buddy.isLoggedIn()) {
			ConnectionCloser.closeSession(session);
			return;
		}
		ChatGroup3 group = buddy.getServer();
		// An unverified user gets no reply; the request is only logged.
		if (!buddy.isVerified()) {
			logger.warn("BanUser, no permission - " + buddy.getName());
			return;
		}
		String name = "";
		if (req.getChild("user") != null)
			name = req.getChild("user").getText().trim();
		// A missing or non-numeric action keeps 0, which means ban. Any other number means unban.
		if (req.getChild("action") != null) {
			try {
				action = Integer.parseInt(req.getChild("action").getText());
			} catch (NumberFormatException e) {
			}
		}
		if (name.length() == 0) {
			result = 2;
		} else {
			try {
				if (action == 0) {
					// countExact's value is sent as is: 0 banned, 1 already banned, 2 error, as in
					// resultMessages.
					result = group.getBaseListManager().countExact(name);
				} else if ((result = group.getBaseListManager().countPrefix(name)) == 0) {
					result = 4;
				}
			} catch (Exception e) {
				result = 2;
			}
		}
		XmlNode rsp = req.clone();
		rsp.setAttribute("result", result + "");
		buddy.getSender().send(rsp);

		// A banned user who is online is disconnected, unless verified.
		if (result == 0) {
			BuddySession sn = group.findUserByNick(name);
			if (sn != null && !sn.isVerified()) {
				sn.getSender().send(ConnectionCloser.KICK_NOTICE);
				ConnectionCloser.closeSession(sn.getSender());
			}
		}

		// A result above 4 would throw here, after the reply and the kick have already gone out.
		group.logDebug(buddy.getName() + "[ip:"
				+ buddy.getSender().getRemoteAddress().getHostAddress()
				+ "] ban user " + name + " -- " + resultMessages[result]);
	}
}
