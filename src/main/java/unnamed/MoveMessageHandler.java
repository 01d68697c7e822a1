package unnamed;

import com.alsara.jchat.ServerBootstrap;
import org.apache.log4j.Logger;

public class MoveMessageHandler extends AuthenticatedHandler
{
    private static Logger log = Logger.getLogger(MoveMessageHandler.class);

    @Override
    public final void handle(final SessionHandler ctx, final Object message)
    {
        final ClientSession session = ctx.getSession();
        final XmlNode theNode = (XmlNode) message;
        BuddySession buddy = authenticate(ctx, message);
        // A null buddy means authentication already failed, so nothing more is done here.
        if (buddy == null) return;
        if (!buddy.isLoggedIn()) {
            ConnectionCloser.closeSession(session);
            return;
        }

        ChatGroup3 gateway = buddy.getServer();

        // With the group's visual avatar chat off the session ends; the close code depends only
        // on whether the group licence allows visual avatar chat.
        if (!gateway.getVisualAvatarChat().isEnabled()) {
            if (gateway.getGateway().getConfig().allowsVisualAvatar()) {
                session.send(ConnectionCloser.MSG_14);
            } else {
                session.send(ConnectionCloser.MSG_12);
            }
            ConnectionCloser.closeSession(session);
            return;
        }

        // A blank user name or nickname drops the move silently, with no reply and no close.
        if (buddy.getName().trim().length() == 0 || buddy.profile.getNickname().trim().length() == 0) {
            return;
        }

        Room theRoom = buddy.getHandler();
        // A null room or a failed entry check logs the user, sends close code MSG_13, bars the
        // user's name and IP from the room (kick-ban time) when there is one, and closes the session.
        if (theRoom == null || !theRoom.getVisualAvatarChatRoom().isEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("Error move message from userid:{");
            sb.append(buddy.getName());
            sb.append("}, ip:{");
            sb.append(buddy.getIp());
            sb.append("}, group:{");
            sb.append(gateway.getGroupName());
            sb.append('}');
            log.error(sb.toString());
            session.send(ConnectionCloser.MSG_13);
            if (theRoom != null)
                theRoom.barUser(buddy.getName(), buddy.getIp());
            ConnectionCloser.closeSession(session);
            return;
        }

        //update ps param
        String ps_value = theNode.getChild("ps").getText();
        buddy.setVideoParams(ps_value);

        // The broadcast copy takes the sender's id, so the client cannot choose whose move it
        // announces.
        XmlNode theResult = theNode.clone();
        theResult.setAttribute("id", buddy.getName());

        theRoom.broadcastFiltered(
            theResult,
            session,
            null,
            ServerBootstrap.levelTwo
        );
    }
}
