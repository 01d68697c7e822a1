/*
 * Handles a ban or unban request from a verified user for either an "ipf"/"ipt" address pair or a
 * single "ip". It applies the target to the group's list and echoes the request back with a
 * numeric result. After a ban that returns 0, it also disconnects unverified online users whose
 * address matches. The result doubles as the index into resultMessages for the closing log line.
 */
package unnamed;

import org.apache.log4j.Logger;

public class BanIpHandler extends AuthenticatedHandler {
	private static final Logger logger = Logger.getLogger(BanIpHandler.class);
	/**
	 * Indexed by the result code sent to the client, so the order of entries must match the codes
	 * 0 to 4.
	 */
	private static String[] resultMessages = { "BANIP_SUCCESS",
			"BANIP_ALLREADY_BAN", "BANIP_ERROR", "BANIP_NOT_IN_BANLIST",
			"UNBANIP_SUCCESS" };

	@Override
	public final void handle(SessionHandler sh, Object aMessage) {
		ClientSession session = sh.getSession();
		XmlNode req = (XmlNode) aMessage;
		int result = 0, action = 0;
		BuddySession buddy = authenticate(sh, aMessage);
		if (buddy == null)
			return;
		if (!buddy.isLoggedIn()) {
			ConnectionCloser.closeSession(session);
			return;
		}
		ChatGroup3 group = buddy.getServer();
		if (group == null) {
			logger.warn("error user request: BanIP");
			return;
		}
		if (!buddy.isVerified()) {
			logger.warn("BanIP, no permission - " + buddy.getName());
			return;
		}
		String ip, ipf = null, ipt = null;
		ip = "";
		if ((req.getChild("ipf") != null) && (req.getChild("ipt") != null))
			try {
				ipf = req.getChild("ipf").getText();
				ipt = req.getChild("ipt").getText();
				// An invalid pair sets result 2, which skips the list update below; an exception
				// in this block returns with no reply at all.
				if (!IpAddressUtil.bothValid(ipf, ipt))
					result = 2;
				else
					ip = group.getBaseListManager().pickPair(ipf, ipt);
			} catch (Exception e) {
				logger.error("error record ban ip info -- " + e);
				return;
			}
		else if (req.getChild("ip") != null)
			ip = req.getChild("ip").getText();
		if (req.getChild("action") != null) {
			try {
				// A missing or non-numeric action leaves 0, which means ban; any other value takes
				// the unban branch.
				action = Integer.parseInt(req.getChild("action").getText());
			} catch (NumberFormatException e) {
			}
		}
		if (result != 2) {
			try {
				if (action == 0)
					result = group.getBaseListManager().countMatches(ip);
				// The list reports a removal as 0; an unban success is result 4.
				else if ((result = group.getBaseListManager().countSuffix(ip)) == 0)
					result = 4;
			} catch (Exception e) {
				result = 2;
			}
		}
		XmlNode rsp = req.clone();
		rsp.setAttribute("result", result + "");
		buddy.getSender().send(rsp);

		// 系统管理员封ip时，踢人
		if (result == 0) {
			// Only the ban branch can leave 0 here, because an unban that reports 0 was turned
			// into 4; verified users are never kicked.
			BuddySession s[] = group.getOnlineUsers();
			int size = s.length;
			for (int i = 0; i < size; i++) {
				BuddySession sn;
				if (group.getBaseListManager().matchesRange(
						(sn = s[i]).getIp())) {
					if (!sn.isVerified()) {
						sn.getSender().send(ConnectionCloser.KICK_NOTICE);
						ConnectionCloser.closeSession(sn.getSender());
					}
				}
			}
		}

		// 写入日志
		group.logDebug(buddy.getName() + "[ip:"
				+ buddy.getSender().getRemoteAddress().getHostAddress()
				+ "] ban ip " + ip + " -- " + resultMessages[result]);
	}
}
