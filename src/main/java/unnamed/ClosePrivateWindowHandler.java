/*
 * Handles a request to close a private window: it checks the sender, finds the destination user by
 * the dest_uid text, and sends that user a ClosePrivateWindow notice carrying the sender's name
 * and nickname if the user is logged in.
 */
package unnamed;

import org.apache.log4j.Logger;

public class ClosePrivateWindowHandler extends AuthenticatedHandler {

    private static Logger log = Logger.getLogger(ClosePrivateWindowHandler.class);

    public ClosePrivateWindowHandler() {
    }

    @Override
    public final void handle(SessionHandler sessionHandler, Object message) {
        XmlNode reqMsg = (XmlNode) message;
        BuddySession owner = authenticate(sessionHandler, message);

        // A sender who is unauthenticated or logged out gets no reply, and the request is dropped
        // without closing the connection.
        if (owner == null)
            return;
        if (!owner.isLoggedIn())
            return;     
        ChatGroup3 group = owner.getServer();
        String dest_uid = reqMsg.getChild("dest_uid").getText();
        BuddySession destBuddy = group.findUserByNick(dest_uid);
        if (destBuddy == null) {
            log.warn("send close private window faild, dest is null -- " + dest_uid);
            return;
        }
        // An offline destination gets nothing; the miss is only logged at debug level, and only
        // when logMode is not 3.
        if (destBuddy.isLoggedIn()) {
            XmlNode respMsg = new XmlNode("ClosePrivateWindow");
            respMsg.setAttribute("owner_uid", owner.getName());
            respMsg.setAttribute("owner_nick", owner.profile.getNickname());
            destBuddy.getSender().send(respMsg);
        } else {
            if (com.alsara.jchat.ServerBootstrap.logMode != 3)
                log.debug("send close private window faild, dest isn't online -- " + dest_uid);
        }
    }
}
