/*
 * Handles a client ping: touchUpdate is called on the authenticated user and, unless logMode is 3,
 * the ping is logged at debug level; no reply is sent.
 */
package unnamed;

import org.apache.log4j.Logger;

public class PingHandler extends AuthenticatedHandler {

    private static Logger log = Logger.getLogger(PingHandler.class);

    public PingHandler() {
    }

    @Override
    public final void handle(SessionHandler sessionHandler, Object message) {
        ClientSession session = sessionHandler.getSession();
        BuddySession buddy = authenticate(sessionHandler, message);
        if (buddy == null)
            return;
        buddy.touchUpdate();
        
        if (com.alsara.jchat.ServerBootstrap.logMode != 3)
            log.debug("chatter ping the server :" + buddy.getName() + " -- " + session.getRemoteAddress());
    }
}
