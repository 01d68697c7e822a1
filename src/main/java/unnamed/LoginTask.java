/*
 * Finishes a login once RetryingAuthTask calls onResult. It decides whether the new user goes
 * straight into the group's automatic guest room, adds that room's details and the visible users
 * to the login response, and passes everything to ConnectionInitHandler.sendRoomList. The fields
 * hold what was captured when the task was made, because onResult runs later.
 */
package unnamed;

import com.alsara.core.util.RetryingAuthTask;
import com.alsara.jchat.ServerBootstrap;

final class LoginTask extends RetryingAuthTask {

    private ConnectionInitHandler handler;
    private final XmlNode request;
    private final XmlNode response;
    private final int mode;
    private final ClientSession session;
    private final long timeout;
    private final String key;

    LoginTask(ConnectionInitHandler handler, BuddySession buddy, String name, XmlNode request, XmlNode response, int mode,
              ClientSession session, long timeout, String key) {
        super(buddy, name);
        this.handler = handler;
        this.request = request;
        this.response = response;
        this.mode = mode;
        this.session = session;
        this.timeout = timeout;
        this.key = key;
    }

    @Override
    public final void onResult(int retries, Exception e) {
        ChatGroup3 group = user.getServer();

        XmlNode roomXml = null;
        XmlNode userXml = null;
        boolean joined = false;
        Room room = null;
        // These defaults reach sendRoomList unchanged when no room is joined: joined false, room
        // null, code -1, and an empty roomStr.
        int code = -1;
        String roomStr = "";

        int userCount = 0;
        BuddySession[] users = null;


        // With encrypted messages enabled there is no automatic join; only credentials and user
        // nodes are prepared.
        if (!group.isEncryptMessageEnabled()) {
            int roomId = -1;

            // put the user into the group's automatic guest room, if one is configured
            if ((roomId = group.getAutoGuestRoomId()) > 0) {
                roomStr = String.valueOf(roomId);
                room = group.findRoom(roomStr);
                user.setCredentials(name, "");
                user.buildUserXmlNodes();
                if (request.getChild("silence_login") != null
                        && request.getChild("silence_login").getText().equals("1")) {
                    user.setSilentLogin(true);
                }
                // A code of 0 means the user joined. Any other code leaves joined false and is
                // still passed on to sendRoomList.
                JoinResult result = room.addUser(user, "", false, false);
                code = result.getCode();
                roomXml = result.getPrimary();
                userXml = result.getSecondary();
                if (code == 0) {
                    joined = true;
                    response.setAttribute("auto_guest_roomid", new StringBuilder(String.valueOf(roomId)).toString());
                    response.setAttribute("auto_guest_name", name);
                    response.setAttribute("auto_guest_roomname", room.getName());

                    // Other users are listed only in mode stateTwo; in any other mode the joined
                    // user is hidden.
                    if (mode == ServerBootstrap.stateTwo) {
                        int shownCount = 0;
                        userCount = (users = room.getUsers()).length;
                        // Above 50 users, only the first 50 are considered, the user is not
                        // hidden, and "e" is not set. For example, 120 users gives 50 checks,
                        // while 30 users gives 30 checks and e="1". At 50 or fewer, the user is
                        // hidden only when getMaxPending() is 0 or less.
                        if (userCount > 50) {
                            shownCount = 50;
                            user.setHidden(false);
                        } else {
                            user.setHidden(group.getMaxPending() <= 0);
                            shownCount = userCount;
                            response.setAttribute("e", "1");
                        }
                        for (int j = 0; j < shownCount; j++) {
                            BuddySession other;

                            // Only users whose isReady is false are added. A null node or an
                            // exception from getUserXmlFor skips that user.
                            if (!(other = users[j]).isReady()) {
                                try {
                                    final XmlNode userNode;

                                    if ((userNode = other.getUserXmlFor(user)) != null) {
                                        response.addChild(userNode);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } else {
                        user.setHidden(true);
                    }
                }
            }
        } else {
            user.setCredentials(name, "");
            user.buildUserXmlNodes();
        }

        // The 50 passed here matches the cap applied above.
        handler.sendRoomList(user, session, timeout, 50, response, mode, key, roomXml, group, userXml, joined, room, code,
                roomStr, userCount, users);
    }
}
