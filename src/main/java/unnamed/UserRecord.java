package unnamed;

/**
 * One entry of a buddy list group: the buddy's user id, the id it was added under and its "b"
 * flag. The stored form (toXml(null)) carries exactly what BuddySession.syncFromServer reads back.
 */
public final class UserRecord {
    private final String id;
    private final String cid;
    /**
     * The only field that can change; id and cid stay as built.
     */
    private boolean enabled;

    public UserRecord(String id, String cid, boolean enabled) {
        this.id = id;
        this.cid = cid;
        this.enabled = enabled;
    }

    public final String getId() {
        return id;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * With a group the entry is rendered for the client and also tells the buddy's status "st":
     * an online buddy's own status, otherwise 1, the status a buddy list gets on logout.
     */
    public final XmlNode toXml(ChatGroup3 group) {
        XmlNode node = new XmlNode("u");
        node.setAttribute("id", id);
        node.setAttribute("cid", cid);
        node.setAttribute("b", enabled ? "1" : "0");
        // Without a group no "st" is written; that is the form kept in storage.
        if (group != null) {
            BuddySession buddy = group.findUserByNick(id);
            // A buddy not found by nick in the group is sent as 1.
            node.setAttribute("st", buddy != null ? String.valueOf(buddy.buddyList.getStatus()) : "1");
        }
        return node;
    }
}
