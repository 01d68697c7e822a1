/*
 * Holds a message queued for a later send, with an expiry time that trySend compares to the
 * caller's current time.
 */
package unnamed;

public final class DelayedMessage {

    private String userName;
    private Long sessionId;
    private XmlNode message;
    private long expireTime = 0L;
    private ClientSession connection;
    private boolean closeAfterSend = false;
    private BuddySession client;

    public DelayedMessage(BuddySession client, String userName, Long sessionId, XmlNode message, long expireTime,
            ClientSession connection) {
        this.client = client;
        this.userName = userName;
        this.sessionId = sessionId;
        this.message = message;
        this.expireTime = expireTime;
        this.connection = connection;
    }

    public DelayedMessage(BuddySession client, String userName, boolean closeAfterSend, Long sessionId, XmlNode message,
            long expireTime, ClientSession connection) {
        this.sessionId = sessionId;
        this.userName = userName;
        this.message = message;
        this.expireTime = expireTime;
        this.connection = connection;
        this.client = client;
        this.closeAfterSend = closeAfterSend;
    }

    public final Long getSessionId() {
        return sessionId;
    }

    /**
     * Returns false while l is before expireTime (l=999, expireTime=1000). Any true return means
     * the entry is finished and may be dropped. With a client attached, the send is skipped if the
     * client has no room or if the room id differs from userName, ignoring case.
     */
    public final boolean trySend(long l) {
        if (l < expireTime) {
            return false;
        }
        if (client != null) {
            Room chatroom = client.getHandler();
            if (chatroom == null) {
                return true;
            }
            if (!chatroom.getId().equalsIgnoreCase(userName)) {
                return true;
            }
        }

        // Send errors are swallowed, and the entry still counts as done.
        try {
            connection.send(message);
        } catch (Exception e) {
        }

        // With closeAfterSend set, the client is hidden after the send attempt.
        if (closeAfterSend && client != null) {
            client.setHidden(true);
        }

        return true;
    }
}
