/*
 * Handles the delete-super-admin API request and acts only when the server mode is 3. A caller
 * whose address is refused, or whose sid is unknown to the session manager, is sent a kill notice
 * and closed. Otherwise the handler deletes the admin named by userid under the session's tag,
 * logs the outcome, replies with DelSuperAdminAPI carrying userid and the numeric result, and
 * closes the connection once the reply is flushed.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class DelSuperAdminHandler implements CommandHandler {

    static {
        Logger.getLogger(DelSuperAdminHandler.class);
    }

    public final void handle(SessionHandler handler, Object msgObject) {
        boolean isVirtualOp = ServerBootstrap.getCurrentServer().getConfig().getMode() == 3;
        if (!isVirtualOp) {
            return;
        }

        ClientSession session = handler.getSession();

        // The address is checked before the sid is read, so a refused host is killed in mode 1
        // even when it holds a valid sid.
        if (!IpAccessChecker.isAddressAllowed(session)) {
            SessionKiller.kill(session, SessionKiller.ACCESS_DENIED_MODE);
            return;
        }

        XmlNode request = (XmlNode) msgObject;
        String sid = request.getChild("sid").getText();
        SessionInfo info;
        if ((info = ServerContext.getSessionManager().findSession(sid)) == null) {
            SessionKiller.kill(session, SessionKiller.SESSION_ID_ERROR_MODE);
            return;
        }

        String userId = request.getChild("userid").getText().trim();
        int result = PasswordHasher.deleteAdmin(userId, info.getTag());

        try {
            StringBuffer buffer = new StringBuffer();
            buffer.append(info.getTag());
            buffer.append("[").append(session.getRemoteAddress().getHostAddress()).append("]");
            // The result code indexes DELETE_ADMIN_MESSAGES for the log text. Any exception while
            // building the log line is swallowed, so the reply below is still sent.
            buffer.append(" del super admin -- ").append(userId).append(" -- ").append(PasswordHasher.DELETE_ADMIN_MESSAGES[result]);
            ServerContext.getLogger().debug(buffer.toString());
        } catch (Exception e) {
        }

        XmlNode reply = new XmlNode("DelSuperAdminAPI");
        reply.setAttribute("userid", userId);
        // The reply carries the raw code, for example result="0", and not the message text.
        reply.setAttribute("result", new StringBuilder(String.valueOf(result)).toString());
        session.send(reply);

        info.touch();
        session.closeAfterFlush();
    }
}
