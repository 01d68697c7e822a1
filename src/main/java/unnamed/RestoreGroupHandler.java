package unnamed;

import com.alsara.jchat.ServerBootstrap;

/**
 * Super-admin API "RestoreGroupAPI": brings a deleted group back from the garbage folder.
 */
public class RestoreGroupHandler implements CommandHandler {

    public final void handle(SessionHandler sessionHandler, Object message) {
        // In any other mode the request is ignored, with no reply and the connection left open.
        if (ServerBootstrap.getCurrentServer().getConfig().getMode() != 3) return;

        ClientSession session = sessionHandler.getSession();

        // The address is checked before anything in the message is read.
        if (!IpAccessChecker.isAddressAllowed(session)) {
            SessionKiller.kill(session, SessionKiller.ACCESS_DENIED_MODE);
            return;
        }

        XmlNode reqMsg = (XmlNode) message;
        // A missing "sid" child throws here.
        String sessionId = reqMsg.getChild("sid").getText();

        SessionInfo info = ServerContext.getSessionManager().findSession(sessionId);
        if (info == null) {
            SessionKiller.kill(session, SessionKiller.SESSION_ID_ERROR_MODE);
            return;
        }

        String groupName = reqMsg.getChild("g").getText().trim();
        String version = ServerSettings2.currentVersion;
        // An absent or empty "v" keeps currentVersion.
        if (reqMsg.getChild("v") != null && reqMsg.getChild("v").getText().length() > 0) {
            version = reqMsg.getChild("v").getText();
        }

        int result = ServerContext.getBotManager().restoreGroup(version, groupName, true);
        // A failure while building the log line, such as a result with no entry in
        // restoreGroupMessages, is dropped, so the reply is still sent.
        try {
            StringBuffer comment = new StringBuffer();
            comment.append(info.getTag());
            comment.append("[").append(session.getRemoteAddress().getHostAddress()).append("]");
            comment.append(" restore group api -- ");
            comment.append(groupName);
            comment.append(" -- ").append(GroupManager.restoreGroupMessages[result]);
            ServerContext.getLogger().debug(comment.toString());
        } catch (Exception e) {
        }

        XmlNode respMsg = new XmlNode("RestoreGroupAPI");
        respMsg.setAttribute("g", groupName);
        respMsg.setAttribute("result", result + "");
        session.send(respMsg);
        // Touching keeps the API session current. The connection closes once the reply is flushed,
        // so each call needs a new one.
        info.touch();
        session.closeAfterFlush();
    }
}
