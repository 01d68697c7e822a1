/*
 * Forwards a video request from a logged-in user to another user named by nickname in the "n"
 * child. It acts only when the group has audio/video on, guest rules pass, the target exists and
 * the target's AV state is on; that state is set by the sender's AV action "0". The forwarded node
 * carries the requester's login name in "n".
 */
package unnamed;

import com.alsara.jchat.ServerBootstrap;
import org.apache.log4j.Logger;

public class RequestVideoHandler extends AuthenticatedHandler
{
    private static Logger log = Logger.getLogger(RequestVideoHandler.class);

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

        // Video requests are ignored while isAudioVideoEnabled is off.
        if (!group.isAudioVideoEnabled()) {
            return;
        }

        if (!group.isGuestAllowed() && user.isPendingGuest()) {
            log.warn("RequestVideo -- guest not allowed -- " + user.getName());
            return;
        }

        String source = user.getName();
        // The nickname is looked up across the whole group, not only the requester's room.
        String target = theNode.getChild("n").getText();
        BuddySession buddy = group.findUserByNick(target);
        if (buddy != null) {
            if (buddy.isAvEnabled()) {
                XmlNode localNode = new XmlNode("RequestVideo");
                localNode.setAttribute("n", source);
                buddy.getSender().send(localNode);
            }
            // A target that is found but has AV off gets nothing, and nothing is logged.
            return;
        }

        // An unknown nickname only produces a debug line, which is skipped when logMode is 3.
        if (ServerBootstrap.logMode != 3) {
            log.debug("RequestVideo -- user not exisit -- " + target);
        }
    }
}
