/*
 * Holds one account's identity (token, level, nickname, password, enabled flag), the client
 * session attached to it, and a list of ChatGroup2 entries. The add, delete and edit methods apply
 * a change through a ServiceBase and then report it to this account's own session as an "AM",
 * "DAM" or "EAM" node. That node carries the level, the nickname, a 0/1 result and the group name
 * taken from the first member of the matching tracked entry. sendMessage writes only when a
 * connected session is attached, and finish clears the pending flag and can release that session.
 */
package unnamed;

import java.util.Vector;

import com.alsara.jchat.ServerBootstrap;

public final class ClientConnection
{
	private String token;
	private int level = 0;
	private String nickname = "";
	private String password = "";
	private boolean enabled = false;
	private ClientSession session;
	/**
	 * A raw Vector of ChatGroup2 items; listEntries copies it to an array, so lookups iterate over
	 * a snapshot.
	 */
	private Vector entries;
	private boolean pending;

	/**
	 * Gives token "0", level 0, an empty nickname and password, and disabled.
	 */
	public ClientConnection() {
		this("0", 0, "", "", "", 0, false);
	}

	public ClientConnection(final String token, final int userType, final String nickname, final String password, final String fs, final int loc_level, final boolean enabled) {
		this.entries = new Vector();
		this.pending = false;
		this.token = token;
		// userType becomes level, which every outgoing node reports as its "t" attribute.
		this.level = userType;
		this.nickname = nickname;
		this.password = password;
		this.enabled = enabled;
	}

	public final String getNickname() {
		return this.nickname;
	}

	public final String getPassword() {
		return this.password;
	}

	public final void setPassword(final String password) {
		this.password = password;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public final int getLevel() {
		return this.level;
	}

	public final String getToken() {
		return this.token;
	}

	public final ClientSession getSession() {
		return this.session;
	}

	public final void setSession(final ClientSession session) {
		this.session = session;
	}

	public final void addEntry(final ChatGroup2 chatGroup2) {
		this.entries.add(chatGroup2);
	}

	public final void sendAddAdmin(final ChatGroup2 r, final ServiceBase z) {
		// Result stays 1 unless the entry has at least one member and updateBotMonitor accepts it
		// as visible with its current permanence. A null entry sends nothing.
		int add_result = 1;
		if (r != null) {
			if (r.getMembers().length > 0) {
				if (z.updateBotMonitor(r.getTitle(), r.getId(), true, r.isPermanent())) {
					r.show(true);
					add_result = 0;
				}
			}
			// msgr is the entry's lower key; findEntry matches it against ids or lower keys, so r
			// itself is found when it was added with addEntry.
			final String msgr = r.getLowerKey();
			final XmlNode last_op = new XmlNode("AM");
			last_op.setAttribute("msgr", msgr);
			last_op.setAttribute("t", new StringBuilder(String.valueOf(this.level)).toString());
			last_op.setAttribute("a", this.nickname);
			last_op.setAttribute("r", new StringBuilder(String.valueOf(add_result)).toString());
			final ChatGroup2 existing_ca = this.findEntry(msgr);
			// an account left in no room (its rooms deleted) has no first member: "default"
			if (existing_ca != null && existing_ca.getMembers().length > 0) {
				last_op.setAttribute("g", existing_ca.getMembers()[0].getRoom().getServer().getGroupName());
			}
			else {
				last_op.setAttribute("g", "default");
			}
			this.sendMessage(last_op);
		}
	}

	/**
	 * Only when removeBotMonitor succeeds is each member told to drop the monitor and the entry
	 * removed from this list; otherwise nothing changes.
	 */
	public final void removeEntry(final ChatGroup2 r, final ServiceBase z) {
		if (r != null && z.removeBotMonitor(r.getTitle(), r.getId())) {
			final RoomMonitor[] members = r.getMembers();
			for (int i = 0; i < members.length; ++i) {
				final RoomMonitor member = members[i];
				member.removeMonitor(null, r.getTitle(), r.getLowerKey(), true);
			}
			this.entries.remove(r);
		}
	}

	/**
	 * Linear scan for the first entry whose id equals str exactly or whose lower key equals it
	 * ignoring case; returns null if none matches.
	 */
	public final ChatGroup2 findEntry(final String str) {
		ChatGroup2 existing_ca = null;
		final ChatGroup2[] entries1 = this.listEntries();
		for (int i = 0; i < entries1.length; ++i) {
			final ChatGroup2 ca = entries1[i];
			if (ca.getId().equals(str) || ca.getLowerKey().equalsIgnoreCase(str)) {
				existing_ca = ca;
				break;
			}
		}
		return existing_ca;
	}

	public final ChatGroup2[] listEntries() {
		return (ChatGroup2[]) this.entries.toArray(new ChatGroup2[0]);
	}

	public final void sendDeleteAdmin(final String str, final ChatGroup2 r, final ServiceBase z) {
		// Unlike sendAddAdmin, a null entry still produces a DAM reply with result 1, because msgr
		// comes from str and not from r.
		int delete_result = 1;
		// Keeps the entry's current visibility and clears its permanence, both through ServiceBase
		// and on the entry itself.
		if (r != null && z.updateBotMonitor(r.getTitle(), r.getId(), r.isVisible(), false)) {
			r.setPermanent(false);
			delete_result = 0;
		}
		final String msgr = str;
		final XmlNode last_op = new XmlNode("DAM");
		last_op.setAttribute("msgr", msgr);
		last_op.setAttribute("t", new StringBuilder(String.valueOf(this.level)).toString());
		last_op.setAttribute("a", this.nickname);
		last_op.setAttribute("r", new StringBuilder(String.valueOf(delete_result)).toString());
		final ChatGroup2 existing_ca = this.findEntry(msgr);
		// an account left in no room (its rooms deleted) has no first member: "default"
		if (existing_ca != null && existing_ca.getMembers().length > 0) {
			last_op.setAttribute("g", existing_ca.getMembers()[0].getRoom().getServer().getGroupName());
		}
		else {
			last_op.setAttribute("g", "default");
		}
		this.sendMessage(last_op);
	}

	public final void sendEditAdmin(final String str, final ChatGroup2 r, final ServiceBase z) {
		int edit_result = 1;
		// Mirror of delete: keeps visibility and sets permanence to true.
		if (r != null && z.updateBotMonitor(r.getTitle(), r.getId(), r.isVisible(), true)) {
			r.setPermanent(true);
			edit_result = 0;
		}
		final String msgr = str;
		final XmlNode last_op = new XmlNode("EAM");
		last_op.setAttribute("msgr", msgr);
		last_op.setAttribute("t", new StringBuilder(String.valueOf(this.level)).toString());
		last_op.setAttribute("a", this.nickname);
		last_op.setAttribute("r", new StringBuilder(String.valueOf(edit_result)).toString());
		final ChatGroup2 existing_ca = this.findEntry(msgr);
		// an account left in no room (its rooms deleted) has no first member: "default"
		if (existing_ca != null && existing_ca.getMembers().length > 0) {
			last_op.setAttribute("g", existing_ca.getMembers()[0].getRoom().getServer().getGroupName());
		}
		else {
			last_op.setAttribute("g", "default");
		}
		this.sendMessage(last_op);
	}

	/**
	 * Returns false without queuing anything when no session is attached or it is disconnected, so
	 * a caller can tell whether the node went out.
	 */
	public final boolean sendMessage(final XmlNode xmlNode) {
		boolean flag = false;
		if (this.session != null && this.session.isConnected()) {
			this.session.send(xmlNode);
			flag = true;
		}
		return flag;
	}

	public final boolean isPending() {
		return this.pending;
	}

	public final void markPending() {
		this.pending = true;
	}

	/**
	 * b decides whether the session is released and detached. In any mode other than 2 or 3, a lob
	 * message for this nickname is also broadcast to the first group.
	 */
	public final void finish(final boolean b) {
		this.pending = false;
		// a bot never connected gives no session back
		if (b && this.session != null) {
			ServerBootstrap.releaseSession(this.session);
			this.session = null;
		}
		if (ServerBootstrap.getCurrentServer().getConfig().getMode() != 3 && ServerBootstrap.getCurrentServer().getConfig().getMode() != 2) {
			final ChatGroup3 group = ChatGroup3.getAllGroups()[0];
			group.roomBroadcaster.broadcastToAll(LogoutHandler.buildLobMessage(this.nickname, 0));
		}
	}

	/**
	 * Sends a "BL" node with level, nickname and password, and returns whether sendMessage
	 * delivered it.
	 */
	public final boolean sendBlockNotice() {
		final XmlNode block = new XmlNode("BL");
		block.setAttribute("t", new StringBuilder(String.valueOf(this.level)).toString());
		block.setAttribute("a", this.nickname);
		block.setAttribute("p", this.password);
		final boolean flag = this.sendMessage(block);
		return flag;
	}
}
