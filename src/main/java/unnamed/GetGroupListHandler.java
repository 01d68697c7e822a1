/*
 * Answers the group-list API request when the server mode is 3. It passes the same address check
 * and sid lookup as the other API handlers, and failing either gets a kill notice. After logging,
 * the handler builds a GetGroupListAPI node, fills it with GroupManager.appendGroupItems, sends
 * it, and closes the connection once the reply is flushed.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class GetGroupListHandler implements CommandHandler {
    static {
        Logger.getLogger(GetGroupListHandler.class);
    }

    public final void handle(SessionHandler handler, Object message) {
        boolean isVirtualOp = ServerBootstrap.getCurrentServer().getConfig().getMode() == 3;
        if (!isVirtualOp) {
            return;
        }

        ClientSession session = handler.getSession();

        // The address check comes before the sid is read, so a refused host never reaches the
        // session lookup.
        if (!IpAccessChecker.isAddressAllowed(session)) {
            SessionKiller.kill(session, SessionKiller.ACCESS_DENIED_MODE);
            return;
        }

        XmlNode request = (XmlNode) message;
        String sid = request.getChild("sid").getText();
        SessionInfo info;

        if ((info = ServerContext.getSessionManager().findSession(sid)) == null) {
            SessionKiller.kill(session, SessionKiller.SESSION_ID_ERROR_MODE);
            return;
        }

        try {
            StringBuffer buffer = new StringBuffer();
            buffer.append(info.getTag());
            buffer.append("[").append(session.getRemoteAddress().getHostAddress()).append("]");

            buffer.append(" get group list ");
            // Any failure while building or writing this log line is swallowed, so it cannot block
            // the reply.
            ServerContext.getLogger().debug(buffer.toString());
        } catch (Exception e) {
        }

        XmlNode reply = new XmlNode("GetGroupListAPI");
        GroupManager.appendGroupItems(reply);
        session.send(reply);

        info.touch();
        session.closeAfterFlush();
    }
}
