package unnamed;

/**
 * Sends one node to the online users of a group: to all of them, only to those in one chat mode,
 * or to all except those in one chat mode. Users whose connection is gone are skipped.
 */
public final class ClientBroadcaster {
    private final ChatGroup3 group;

    public ClientBroadcaster(ChatGroup3 group) {
        this.group = group;
    }

    public final void broadcastToAll(XmlNode node) {
        BuddySession[] users = group.getOnlineUsers();
        for (int i = 0; i < users.length; i++) {
            deliver(users[i], node);
        }
    }

    /**
     * broadcastToType and broadcastExceptType with the same mode together reach each online user
     * once.
     */
    public final void broadcastToType(XmlNode node, int mode) {
        BuddySession[] users = group.getOnlineUsers();
        for (int i = 0; i < users.length; i++) {
            if (users[i].getChatMode() == mode) {
                deliver(users[i], node);
            }
        }
    }

    public final void broadcastExceptType(XmlNode node, int mode) {
        BuddySession[] users = group.getOnlineUsers();
        for (int i = 0; i < users.length; i++) {
            if (users[i].getChatMode() != mode) {
                deliver(users[i], node);
            }
        }
    }

    /**
     * A user without a connection or with a closed one is skipped without error, so the loop goes
     * on.
     */
    private static void deliver(BuddySession user, XmlNode node) {
        ClientSession sender = user.getSender();
        if (sender != null && sender.isConnected()) {
            sender.send(node);
        }
    }
}
