/*
 * Handles an audio/video action sent by a logged-in user in a room. The message passes through
 * gates in order: the group must have audio/video on, the user must be in a room, that room must
 * be in the group's allowed list, and a pending guest must be allowed by the group. Only then are
 * actions "0" and "1" forwarded. The copy sent on is either delivered to one user named by
 * nickname or broadcast to the room, and a room broadcast also records the sender's AV state.
 */
package unnamed;

import com.alsara.jchat.ServerBootstrap;
import org.apache.log4j.Logger;

public class AVActionHandler extends AuthenticatedHandler
{
    private static final Logger log = Logger.getLogger( AVActionHandler.class );

    @Override
    public final void handle(final SessionHandler ctx, final Object message)
    {
        final XmlNode theNode = (XmlNode) message;
        BuddySession user = authenticate(ctx, message);
        if (user == null) return;
        if (!user.isLoggedIn()) return;

        ChatGroup3 group = user.getServer();

        if (!group.isAudioVideoEnabled()) {
            return;
        }

        Room room = user.getHandler();
        if (room == null) {
            log.warn("logout room is null,error");
            return;
        }

        // The list is either "*", which admits every room, or comma-separated room ids compared
        // case-insensitively; for example "r1,R2" admits a room whose id is "r2".
        String allowedRooms = group.getUserListPath();
        String targetRoom = room.getId();
        if (!allowedRooms.equals("*")) {
            String[] roomIds = allowedRooms.split(",");
            boolean allowed = false;
            for(String roomId : roomIds) {
                if (roomId.equalsIgnoreCase(targetRoom)) {
                    allowed = true;
                    break;
                }
            }
            if (!allowed) {
                // Debug lines are skipped when logMode is 3; the message is dropped either way.
                if (ServerBootstrap.logMode != 3) {
                    log.debug("AVAction -- not allowed room -- " + targetRoom);
                }
                return;
            }
        }

        if (!group.isGuestAllowed() && user.isPendingGuest()) {
            if (ServerBootstrap.logMode != 3) {
                log.debug("AVAction -- guest not allowed -- " + user.getName());
            }
            return;
        }

        // Only "0" (start) and "1" (stop) are forwarded; any other value skips forwarding but
        // still reaches the log line below.
        String action = theNode.getChild("a").getText();
        if (action.equals("0") || action.equals("1")) {
            String target = "";
            if (theNode.getChild("du") != null) {
                target = theNode.getChild("du").getText();
            }

            // Attributes are set on the clone, so theNode is not changed; "u" is always the login
            // name and "n" is added only when the nickname differs.
            XmlNode localMessage = theNode.clone();
            String userName = user.getName();
            String nickname = user.profile.getNickname();
            localMessage.setAttribute("u", userName);
            if (!userName.equals(nickname)) {
                localMessage.setAttribute("n", nickname);
            }
            if (target.length() > 0) {
                // The nickname is looked up across the whole group, not only this room; an unknown
                // nickname drops the message silently, and a direct send does not change the
                // sender's AV state.
                BuddySession targetBuddy = group.findUserByNick(target);
                if (targetBuddy != null) {
                    targetBuddy.getSender().send(localMessage);
                }
            } else {
                room.broadcastFiltered(localMessage, null, null, ServerBootstrap.levelOne);

                // "0" turns AV on. The avatar id is replaced only when turning on and only if an
                // "avid" child exists, so turning off keeps the previous id.
                boolean enabled = action.equals("0");
                user.setAvEnabled(enabled);
                if (enabled) {
                    if (theNode.getChild("avid") != null) {
                        user.setAvatarId(theNode.getChild("avid").getText());
                    }
                }
            }
        }
        // Every action other than "0" is logged as "stop".
        String st = action.equals("0") ? "start" : "stop";
        group.logInfo(user.getName() + " set av "
            + st + " -- room " + room.getName() + "(" + targetRoom + ")");
    }
}
