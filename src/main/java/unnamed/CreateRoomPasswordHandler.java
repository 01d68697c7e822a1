/*
 * Answers a client's request to check the room-creation password: after authentication it returns
 * a NewRoomPwd message whose result code says whether room creation is disabled or whether the
 * supplied password matches, and logs the outcome.
 */
package unnamed;

public class CreateRoomPasswordHandler extends AuthenticatedHandler {

    private static org.apache.log4j.Logger log = org.apache.log4j.Logger
            .getLogger(CreateRoomPasswordHandler.class);

    /**
     * Result codes sent to the client; each one also indexes resultMessages for the log line, so
     * the two must stay in the same order.
     */
    private static int VALID_PASSWORD = 0;

    private static int INVALID_PASSWORD = 1;

    private static int DIABLE_GUEST_CREATE_ROOM = 2;

    private static int DISABLE_MEMBER_CREATE_ROOM = 3;

    /**
     * The fifth entry, NEWROOMPWD_ERROR, has no code assigned in this handler.
     */
    private static String[] resultMessages = new String[] { "NEWROOMPWD_VALID_PASSWORD",
            "NEWROOMPWD_INVALID_PASSWORD", "NEWROOMPWD_DIABLE_GUEST_CREATE_ROOM",
            "NEWROOMPWD_DISABLE_MEMBER_CREATE_ROOM", "NEWROOMPWD_ERROR" };

    public CreateRoomPasswordHandler() {
    }

    @Override
    public final void handle(SessionHandler sessionHandler, Object message) {
        ClientSession session = sessionHandler.getSession();
        XmlNode reqMsg = (XmlNode) message;

        BuddySession buddy = authenticate(sessionHandler, message);
        if (buddy == null)
            return;
        // Unlike a null buddy, a known but logged-out user has the connection closed.
        if (!buddy.isLoggedIn()) {
            ConnectionCloser.closeSession(session);
            return;
        }
        ChatGroup3 group = buddy.getServer();
        int returnType;

        // A user without a password counts as a guest; when room creation is disabled the result
        // is 2 for guests and 3 for members, and passwd is never read.
        boolean guest = buddy.hasNoPassword();
        if (guest && !group.isUserCreateRoomEnabled()) {
            returnType = DIABLE_GUEST_CREATE_ROOM;
        } else if (!guest && !group.isUserCreateRoomEnabled()) {
            returnType = DISABLE_MEMBER_CREATE_ROOM;
        } else {
            String verifyPassword = reqMsg.getChild("passwd").getText();
            // The password is compared exactly, case included, with the group's getMotd value.
            if (verifyPassword.equals(group.getMotd())) {
                returnType = VALID_PASSWORD;
            } else {
                returnType = INVALID_PASSWORD;
            }
        }

        XmlNode respMsg = new XmlNode("NewRoomPwd");
        respMsg.setAttribute("result", returnType + "");
        buddy.getSender().send(respMsg);
        group.logInfo("request create chat room password -- " + resultMessages[returnType]);
    }
}
