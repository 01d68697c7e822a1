package unnamed;

import com.alsara.jchat.ServerBootstrap;
import org.apache.log4j.Logger;

/**
 * The video owner's answer ("ResponseVideo") to a RequestVideo from user "n". With "r" of "0"
 * the requester may watch: it joins the owner's viewer list, which QuitVideo, RemoveVideoUser and
 * RequestMyVideoList work on. The answer goes to the requester with "n" set to the owner.
 */
public class ResponseVideoHandler extends AuthenticatedHandler
{
    private static Logger log = Logger.getLogger(ResponseVideoHandler.class);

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

        // Video answers are ignored while isAudioVideoEnabled is off.
        if (!group.isAudioVideoEnabled()) {
            return;
        }

        if (!group.isGuestAllowed() && user.isPendingGuest()) {
            log.warn("ResponseVideo -- guest not allowed -- " + user.getName());
            return;
        }

        // A missing "n" child throws here.
        String requester = theNode.getChild("n").getText();
        // The requester is looked up by nickname, and the answer goes to that session.
        BuddySession buddy = group.findUserByNick(requester);
        if (buddy == null) {
            // When logMode is 3 the missing user is not logged.
            if (ServerBootstrap.logMode != 3) {
                log.debug("ResponseVideo -- user not exist -- " + requester);
            }
            return;
        }
        // Only an "r" of exactly "0" records the requester through addIgnored. A missing or other
        // "r" just forwards the answer.
        if (theNode.getChild("r") != null && theNode.getChild("r").getText().equals("0")) {
            user.addIgnored(buddy.getName());
        }
        // The reply is built on a clone, so the received node stays as it came.
        XmlNode localNode = theNode.clone();
        localNode.setAttribute("n", user.getName());
        buddy.getSender().send(localNode);
    }
}
