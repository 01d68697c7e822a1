/*
 * Holds a user's buddy groups, keyed by group id, together with the user's status, and pushes
 * status changes to online buddies. The constructor seeds the general and stranger groups.
 * setStatus writes the status into both of the user's XML nodes and broadcasts a ChangeStatus
 * node. buildBuddyList renders the in-memory groups, while getBuddyList reads the stored user
 * document.
 */
package unnamed;

import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 好友列表
 */
public final class BuddyList {

	/**
	 * Concurrent map from group id to ChatGroup; getGroups copies its values into a snapshot
	 * array.
	 */
	private ConcurrentHashMap groups;
	private BuddySession user;
	private ChatGroup3 room;
	private int status;

	public final void setStatus(int status) {
		try {
			this.status = status;

			if (user.userXmlPrimary.getChild("st") != null)
				user.userXmlPrimary.getChild("st").setText(this.status + "");

			if (user.userXmlSecondary.getChild("st") != null)
				user.userXmlSecondary.getChild("st").setText(this.status + "");

			// A verified user who is ready stops here, with the XML updated but nothing broadcast.
			// Any exception in this method is swallowed, and the status field keeps the value
			// already set.
			if (user.isVerified() && user.isReady())
				return;

			XmlNode changeNode = new XmlNode("ChangeStatus");
			changeNode.setAttribute("id", user.getName());
			changeNode.setAttribute("st", this.status + "");
			changeNode = user.writeStatusTo(changeNode);
			broadcast(changeNode, 0);
		} catch (Exception ex) {

		}
	}

	public final int getStatus() {
		return status;
	}

	public BuddyList(BuddySession session) {
		this.user = session;
		room = session.getServer();
		groups = new ConcurrentHashMap();

		ChatGroup generalGroup = new ChatGroup("general");
		ChatGroup strangerGroup = new ChatGroup("stranger");

		// groups is empty at this point, so both checks pass and the two default groups are always
		// added.
		if (!hasGroup("general"))
			this.addGroup(generalGroup);

		if (!hasGroup("stranger"))
			this.addGroup(strangerGroup);
	}

	public final void addGroup(ChatGroup group) {
		groups.put(group.getGroupId(), group);
	}

	public final boolean hasGroup(String groupId) {
		return groups.containsKey(groupId);
	}

	public final ChatGroup getGroup(String groupId) {
		return (ChatGroup) groups.get(groupId);
	}

	public final ChatGroup[] getGroups() {
		return (ChatGroup[]) groups.values().toArray(new ChatGroup[groups.size()]);
	}

	public final XmlNode buildBuddyList(boolean ready) {
		XmlNode buddyListRoot = new XmlNode("buddylist");
		buddyListRoot.setAttribute("st", "0");

		ChatGroup[] groups = getGroups();

		for (int i = 0; i < groups.length; i++) {
			ChatGroup group = groups[i];
			XmlNode groupNode = group.toRequest();
			UserRecord[] members = group.getMembers();

			for (UserRecord record : members) {
				XmlNode userXml = ready
						? record.toXml(room)
						: record.toXml(null);

				groupNode.addChild(userXml);
			}

			buddyListRoot.addChild(groupNode);
		}

		return buddyListRoot;
	}

	public final XmlNode getBuddyList() {
		XmlNode rootNode = MessageDecoder2.decode(user.getUserDoc());
		XmlNode buddynode = rootNode.getChild("buddylist");

		// When the stored document has no buddylist, a default one is built with st=0 and empty
		// general and stranger groups. It is saved through saveUserXml before being returned.
		if (buddynode == null) {
			buddynode = new XmlNode("buddylist");
			buddynode.setAttribute("st", "0");

			XmlNode generalNode = new XmlNode("g");
			generalNode.setAttribute("id", "general");

			XmlNode strangerNode = new XmlNode("g");
			strangerNode.setAttribute("id", "stranger");

			buddynode.addChild(generalNode);
			buddynode.addChild(strangerNode);

			user.saveUserXml(buddynode);
		}

		return buddynode;
	}

	public final XmlNode applyStatus(XmlNode buddyListNode) {
		buddyListNode.setAttribute("st", this.status + "");
		return buddyListNode;
	}

	public final void broadcast(XmlNode busuo, int turned) {
		Vector sended = new Vector();
		ChatGroup[] groups = getGroups();
		Room at = user.getHandler();

		// Without a room of its own, the same-room filter below has no id to compare, so turned is
		// forced to 0 and every online buddy receives the node.
		if (at == null)
			turned = 0;

		for (int i = 0; i < groups.length; i++) {
			UserRecord[] members = groups[i].getMembers();

			for (int j = 0; j < members.length; j++) {
				UserRecord member = members[j];
				BuddySession session = room.findUserByNick(member.getId());

				// A buddy listed in several groups is sent the node once, because sended records
				// each handled id. Buddies that findUserByNick cannot find are skipped and not
				// recorded.
				if (session != null && !sended.contains(member.getId())) {
					sended.add(member.getId());

					// with turned == 1, members in the same room are skipped
					if (turned == 1) {
						Room at2 = session.getHandler();
						if (at2 != null && at2.getId().equals(at.getId()))
							continue;
					}

					ClientSession streamsession = session.getSender();

					if (streamsession.isConnected())
						streamsession.send(busuo);
				}
			}
		}
	}
}
