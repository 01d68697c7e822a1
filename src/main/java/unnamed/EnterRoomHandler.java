/*
 * Moves a logged-in user who is already in a room into another room of the group. The handler
 * reads the room name, an optional password, an invisible flag honoured only for verified users,
 * and video params. It then calls room.addUser, which returns a code and the leave/join notices. A
 * CRoom reply always goes out first; on success it also carries room details, an optional
 * encrypted room key and up to 50 user entries. After that, the leave/join notice is broadcast,
 * and room history and any further user-list pages are scheduled as delayed messages spaced in
 * time.
 */
package unnamed;

import com.alsara.jchat.ServerBootstrap;
import org.apache.log4j.Logger;

/**
 * 【前端】客户在进入档期大厅的时候的处理
 */
public class EnterRoomHandler extends AuthenticatedHandler
{
    private static Logger log = Logger.getLogger(EnterRoomHandler.class);

    @Override
    public final void handle(final SessionHandler ctx, final Object message)
    {
        final ClientSession session = ctx.getSession();
        final XmlNode theNode = (XmlNode) message;
        BuddySession user = authenticate(ctx, message);
        if (user == null) return;
        if (!user.isLoggedIn()) {
            ConnectionCloser.closeSession(session);
            return;
        }

        ChatGroup3 group = user.getServer();
        Room room = null;

        String passwd = "";

        String roomName;
        try {
            // A missing "room" child throws inside the try; it is logged and the message is
            // dropped.
            roomName = theNode.getChild("room").getText();
        } catch (Exception e) {
            log.error("error room info: " + e);
            return;
        }
        if (theNode.getChild("pwd") != null) {
            passwd = theNode.getChild("pwd").getText();
        }
        // "invisible" is honoured only for verified users and only with the value "1".
        boolean hidden = false;
        if (user.isVerified() &&
            theNode.getChild("invisible") != null &&
            theNode.getChild("invisible").getText().equals("1")) {
            hidden = true;
        }

        if (theNode.getChild("ps") != null) {
            user.setVideoParams(
                theNode.getChild("ps").getText());
        }

        room = group.findRoom(roomName);
        if (room == null) {
            log.warn("not exist the roomname!");
            return;
        }

        // The user must already be in a room, so this path changes rooms and cannot be a first
        // entry.
        Room curRoom = user.getHandler();
        if (curRoom == null) {
            log.warn("user haven't loggin any room, change room error");
            return;
        }

        user.touchActivity();

        XmlNode leave = null;
        XmlNode join = null;
        // A code of 0 means the join succeeded. The primary and secondary nodes are the leave and
        // join notices, which are broadcast only when both are non-null.
        JoinResult joinResult = room.addUser(user, passwd, hidden, true);
        int retCode = joinResult.getCode();
        leave = joinResult.getPrimary();
        join = joinResult.getSecondary();

        // The same server time is stamped on CRoom and on every later EnterRoomList page.
        long serverTime = System.currentTimeMillis();
        XmlNode result = new XmlNode("CRoom");
        result.setAttribute("id", roomName);
        result.setAttribute("ct", serverTime + "");
        result.setAttribute("result", retCode + "");

        BuddySession[] buddies = null;
        int max = 0;

        if (retCode == 0) {
            result.setAttribute("count", room.countActiveUsers() + "");
            result.setAttribute("passMessage",
                room.getPassAllMessage() ? "true" : "false"
            );
            result.setAttribute("name", room.getName());
            result.setAttribute("em", room.getMusic().isEnabled() ? "1" : "0");

            // Only the fact of assignment is logged; the room key itself goes to the client only
            // after encryption with the user's key.
            if (group.isEncryptMessageEnabled()) {
                String key = room.getHashKey();
                if (ServerBootstrap.logMode != 3) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("room ").append(room.getName()).append(" key assigned");
                    log.debug(sb.toString());
                }
                result.setAttribute("k", user.encryptWithKey(key));
            }

            // Users in stateThree chat mode get no user list or delayed messages and are hidden.
            if (user.getChatMode() != ServerBootstrap.stateThree) {
                buddies = room.getUsers();
                max = buddies.length;
                int limit;
                // With more than 50 users, CRoom carries the first 50 and the rest follow as
                // pages. "e"="1" marks whichever node holds the last part of the list, which here
                // is CRoom when 50 or fewer users are present.
                if (max > 50) {
                    limit = 50;
                    user.setHidden(false);
                } else {
                    /* 如果不允许使用消息队列，则消息队列列中的必须为不可见 */
                    user.setHidden(group.getMaxPending() <= 0);
                    limit = max;
                    result.setAttribute("e", "1");
                }
                for(int i = 0; i < limit; ++i) {
                    BuddySession buddy = buddies[i];
                    // Buddies whose isReady is true are left out, here and in the pages, so a
                    // batch can hold fewer than 50 entries.
                    if (!buddy.isReady()) {
                        try {
                            XmlNode aChild = buddy.getUserXmlFor(user);
                            if (aChild != null) result.addChild(aChild);
                        } catch (Exception ex) {
                        }
                    }
                }
                if (!user.isEnabled()) {
                    result.setAttribute("talk", "no");
                }
            } else {
                user.setHidden(true);
            }

            group.messageBroadcaster.monitorEvent(user, 5);
        }

        // CRoom is sent even on a failed join, carrying only id, ct and result.
        user.getSender().send(result);
        try{
            if (leave != null && join != null) {
                room.broadcastFiltered(
                    leave,
                    user.getSender(),
                    join,
                    0);
            }

            if (user.getChatMode() != ServerBootstrap.stateThree && retCode == 0) {
                // History is due at now+1000 ms and the first page at now+3000 ms, with each
                // further page 2000 ms later. For example, with 120 users, maxPage = ceil(70/50) =
                // 2: entries 50–99 are due at +3 s and entries 100–119 at +5 s with "e"="1".
                long step = 1000;
                long sendTime = System.currentTimeMillis() + step;

                // History is queued only when pending messages are allowed; an empty history then
                // leaves the user hidden.
                if (group.getMaxPending() > 0) {
                    XmlNode[] histories = room.getHistory();
                    int hisLength = histories.length;
                    if (hisLength > 0) {
                        XmlNode aMessage = new XmlNode("QueueMessage");
                        aMessage.setAttribute("id", room.getId());
                        for(int i = 0; i < hisLength; i++) {
                            aMessage.addChild(histories[i]);
                        }
                        group.addDelayedMessage(new DelayedMessage(
                            user,
                            roomName,
                            true,
                            group.nextSequenceId(),
                            aMessage,
                            sendTime,
                            user.getSender()
                        ));
                    } else {
                        user.setHidden(true);
                    }
                }

                sendTime += step * 2;
                int cpl = 50;

                if (max > 50) {
                    int maxPage = (int) Math.ceil((double) (max - 50) / cpl);
                    int offset = 50;
                    for(int page = 0; page < maxPage; ++page) {
                        XmlNode aNode = new XmlNode("EnterRoomList");
                        if (page == maxPage - 1) aNode.setAttribute("e", "1");
                        aNode.setAttribute("id", room.getId());
                        aNode.setAttribute("ct", serverTime + "");
                        aNode.setAttribute("s", maxPage + "");
                        for(int i = 0; i < cpl && offset < max; ++i, ++offset) {
                            BuddySession buddy = buddies[offset];
                            if (buddy.isReady()) continue;
                            try {
                                XmlNode aChild = buddy.getUserXmlFor(user);
                                if (aChild != null) aNode.addChild(aChild);
                            } catch (Exception ex) {
                            }
                        }
                        // The constructor with the extra true flag is used only for the final
                        // page, and only when pending messages are not allowed; the history
                        // message above always uses it.
                        group.addDelayedMessage(page >= maxPage - 1 && group.getMaxPending() <= 0 ?
                            new DelayedMessage(
                                user,
                                roomName,
                                true,
                                group.nextSequenceId(),
                                aNode,
                                sendTime,
                                user.getSender()
                            ) : new DelayedMessage(
                                user,
                                roomName,
                                group.nextSequenceId(),
                                aNode,
                                sendTime,
                                user.getSender()
                            ));
                        sendTime += step * 2;
                    }
                }
            }
        }catch(Exception ex){}
    }
}
