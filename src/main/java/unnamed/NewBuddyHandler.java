/*
 * Handles a request to add another online user as a buddy of the authenticated sender. After
 * authentication it requires a logged-in session and an enabled buddy list, then resolves the
 * target group and buddy. It either adds the buddy and sends back a NewBuddy message, or echoes
 * the request with a numeric r code giving the reason for refusal. Sessions that are not logged in
 * have their connection closed and get no reply.
 */
package unnamed;

public final class NewBuddyHandler extends AuthenticatedHandler {
    /**
     * Codes are checked in order: 8 requester has no password, 3 unknown group, 4 no user found by
     * that nick, 7 buddy has no password, 5 already in the group, 9 limit reached. Code 0 means
     * success and sends no echo, and nothing is sent when the server is missing or its buddy list
     * is off.
     */
    @Override
    public final void handle(SessionHandler handler, Object obj) {
        ClientSession session = handler.getSession();
        XmlNode node = (XmlNode) obj;
        BuddySession loginer = authenticate(handler, obj);
        if (loginer == null)
            return;
        if (!loginer.isLoggedIn()) {
            ConnectionCloser.closeSession(session);
            return;
        }
        ChatGroup3 server;
        if ((server = loginer.getServer()) != null && server.isBuddyListEnabled()) {
            String loginerName = loginer.getName();
            // Without a gid attribute the buddy goes to the general group.
            String gid = null;
            if (node.getAttribute("gid") != null)
                gid = node.getAttribute("gid").getValue();
            else
                gid = "general";
            String buddyId = node.getAttribute("bid").getValue();
            ChatGroup group = loginer.buddyList.getGroup(gid);
            BuddySession buddy = server.findUserByNick(buddyId);
            int result = 0;
            if (loginer.hasNoPassword())
                result = 8;
            else if (group == null)
                result = 3;
            else if (buddy == null)
                result = 4;
            else if (buddy.hasNoPassword())
                result = 7;
            else if (group.hasMember(buddyId))
                result = 5;
            else {
                // count buddies outside the "stranger" group
                int memberCount = 0;
                ChatGroup groups[] = loginer.buddyList.getGroups();
                for (int j = 0; j < groups.length; j++) {
                    ChatGroup grp = groups[j];
                    if (!grp.getGroupId().equalsIgnoreCase("stranger"))
                        memberCount += grp.getMembers().length;
                }
                // Strict comparison before adding: 199 counted buddies allow one more to reach
                // 200, while 200 yields code 9.
                if (memberCount < BUDDY_LIMIT) {
                    // The new buddy leaves the requester's stranger group, if present, before
                    // joining the chosen group.
                    ChatGroup stranger = loginer.buddyList.getGroup("stranger");
                    if (stranger.hasMember(buddyId))
                        stranger.removeMember(buddyId);
                    // The record uses the buddy id for both id and cid, with the flag false.
                    UserRecord record = new UserRecord(buddyId, buddyId, false);
                    group.addMember(record);
                    XmlNode xmlnode = new XmlNode("NewBuddy");
                    XmlNode groupNode = group.toRequest();
                    groupNode.addChild(record.toXml(server));
                    xmlnode.addChild(groupNode);
                    loginer.getSender().send(xmlnode);
                    // The requester is added to the buddy's stranger group unless already there;
                    // no message is sent to the buddy.
                    ChatGroup buddyStrangers = buddy.buddyList.getGroup("stranger");
                    if (!buddyStrangers.hasMember(loginerName))
                        buddyStrangers.addMember(new UserRecord(loginerName, loginerName, false));
                } else
                    result = 9;
            }
            if (result != 0) {
                XmlNode xmlnode = node.clone();
                xmlnode.setAttribute("r", (new StringBuilder()).append(result).toString());
                loginer.getSender().send(xmlnode);
            }
        }
    }

    /**
     * Maximum count of buddies outside the stranger group.
     */
    static final int BUDDY_LIMIT = 200;
}
