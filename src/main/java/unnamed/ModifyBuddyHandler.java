/*
 * Moves a buddy into the stranger group of the caller's buddy list and can also set its enabled
 * flag. The request is echoed with r=0 when the buddy was found and r=1 when it was not.
 */
package unnamed;

/**
 * 移除好友处理器，将好友移入陌生人分组。
 */
public final class ModifyBuddyHandler extends AuthenticatedHandler {

	/**
	 * Creates a new instance of ModifyBuddyHandler
	 */
	public ModifyBuddyHandler() {
	}

	@Override
	public final void handle(SessionHandler handler, Object message) {
		ClientSession session = handler.getSession();
		XmlNode nodeRoot = (XmlNode) message;
		BuddySession buddySession = authenticate(handler, message);

		if (buddySession == null)
			return;

		if (!buddySession.isLoggedIn()) {
			ConnectionCloser.closeSession(session);
			return;
		}

		ChatGroup3 server = buddySession.getServer();

		// Nothing is sent back when the flag is off or the session has no password.
		if (server == null || !server.isBuddyListEnabled())
			return;

		if (buddySession.hasNoPassword())
			return;

		// bid names the buddy and gid names the group it is taken from. b and a are optional
		// integers, and a non-numeric value makes parseInt throw.
		String id = nodeRoot.getChild("bid").getText();
		String buddyTo = nodeRoot.getChild("gid").getText();
		int status = -1;

		if (nodeRoot.getChild("b") != null)
			status = Integer.parseInt(nodeRoot.getChild("b").getText());

		int delf = 0;

		if (nodeRoot.getChild("a") != null)
			delf = Integer.parseInt(nodeRoot.getChild("a").getText());

		int resultCode = 0;

		// With a nonzero a, gid is ignored and the buddy is removed from every group, stranger
		// included, before being added back to stranger.
		if (delf != 0) {
			BuddyList slist = buddySession.buddyList;
			UserRecord record = null;
			ChatGroup[] grs = slist.getGroups();

			// each group is asked in turn; the record is kept from whichever group held it
			for (int i = 0; i < grs.length; i++) {
				ChatGroup group = grs[i];
				UserRecord removed = group.removeMember(id);
				if (removed != null)
					record = removed;
			}

			if (record != null) {
				// Only b=1 or b=0 changes the flag: b=0 disables and b=1 enables. The default of
				// -1, or any other number, leaves the flag as it was.
				if (status == 1 || status == 0)
					record.setEnabled(status == 1);
				ChatGroup strangers = slist.getGroup("stranger");
				if (!strangers.hasMember(id))
					strangers.addMember(record);
			} else {
				resultCode = 1;

			}

		} else {

			BuddyList slist = buddySession.buddyList;
			UserRecord record = null;
			ChatGroup buddyToGroup = slist.getGroup(buddyTo);

			// An unknown gid leaves record null and yields r=1.
			if (buddyToGroup != null)
				record = buddyToGroup.removeMember(id);

			if (record != null) {
				if (status == 1 || status == 0)
					record.setEnabled(status == 1);
				ChatGroup strangers = slist.getGroup("stranger");
				if (!strangers.hasMember(id))
					strangers.addMember(record);
			} else {
				resultCode = 1;
			}
		}

		XmlNode responseRoot = nodeRoot.clone();
		responseRoot.setAttribute("r", resultCode + "");

		buddySession.getSender().send(responseRoot);
	}
}
