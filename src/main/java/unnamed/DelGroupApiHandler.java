/*
 * Deletes a named group for an API caller, but only in mode 3, only from an allowed address and
 * only with a known session id; it then logs the attempt, replies with a DelGroupAPI result and
 * closes the connection once the reply is flushed.
 */
package unnamed;

public class DelGroupApiHandler implements CommandHandler {

    private static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(DelGroupApiHandler.class);

    public final void handle(SessionHandler sessionHandler, Object message) {
        int mode = com.alsara.jchat.ServerBootstrap.getCurrentServer().getConfig().getMode();
        // In any other mode the request is ignored and the connection is left open.
        if (mode != 3) return;

        ClientSession session = sessionHandler.getSession();

        boolean addressAllowed = IpAccessChecker.isAddressAllowed(session);
        if (!addressAllowed) {
            SessionKiller.kill(session,  SessionKiller.ACCESS_DENIED_MODE);
            return;
        }

        XmlNode reqMsg = (XmlNode) message;
        String sessionId = reqMsg.getChild("sid").getText();

        SessionInfo info = ServerContext.getSessionManager().findSession(sessionId);
        if (info == null) {
            SessionKiller.kill(session, SessionKiller.SESSION_ID_ERROR_MODE);
            return;
        }

        String groupName = reqMsg.getChild("g").getText().trim();

        int result = ServerContext.getBotManager().deleteGroup(groupName);
        // The result code indexes deleteGroupMessages; any failure while building the log line is
        // swallowed so the reply is still sent.
        try {
            StringBuffer comment = new StringBuffer();
            comment.append(info.getTag());
            comment.append("[").append(session.getRemoteAddress().getHostAddress()).append("]");
            comment.append(" del group api -- ");
            comment.append(groupName);
            comment.append(GroupManager.deleteGroupMessages[result]);
            ServerContext.getLogger().debug(comment.toString());
        } catch (Exception e) {
        }

        XmlNode respMsg = new XmlNode("DelGroupAPI");
        respMsg.setAttribute("g", groupName);
        respMsg.setAttribute("result", result + "");
        session.send(respMsg);
        // closeAfterFlush lets the reply be written before the connection closes.
        info.touch();
        session.closeAfterFlush();
    }
}
