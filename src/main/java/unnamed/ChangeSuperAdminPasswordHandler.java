/*
 * Changes a super admin password on request and answers on a one-shot connection. The command is
 * served only in mode 3. The remote address is checked before the message is read, then the "sid"
 * child must name a known session; either failure kills the session with its own mode. After the
 * change, the result code is logged, sent back with the user id, the session info is touched, and
 * the connection closes once the reply is flushed.
 */
package unnamed;

import com.alsara.jchat.ServerBootstrap;
import org.apache.log4j.Logger;

public class ChangeSuperAdminPasswordHandler implements CommandHandler
{
    private static final Logger log = Logger.getLogger( ChangeSuperAdminPasswordHandler.class );

    public final void handle(final SessionHandler ctx, final Object message)
    {
        int mode = ServerBootstrap.getCurrentServer().getConfig().getMode();
        // This command is served only in licence mode 3.
        boolean granted = (mode == 3);
        if (!granted) {
            return;
        }

        final ClientSession session = ctx.getSession();
        // A rejected address ends the session with ACCESS_DENIED_MODE before any child of the
        // message is read.
        boolean ok = IpAccessChecker.isAddressAllowed(session);
        if (!ok) {
            SessionKiller.kill(session, SessionKiller.ACCESS_DENIED_MODE);
            return;
        }

        XmlNode root = (XmlNode) message;
        String sid = root.getChild("sid").getText();
        // A "sid" naming no known session ends the connection with SESSION_ID_ERROR_MODE.
        SessionInfo sessionInfo = ServerContext.getSessionManager().findSession(sid);
        if (sessionInfo == null) {
            SessionKiller.kill(session, SessionKiller.SESSION_ID_ERROR_MODE);
            return;
        }

        String userId = root.getChild("userid").getText().trim();
        String pwd = root.getChild("password").getText().trim();
        int result = 0;

        // The result code indexes CHANGE_PASSWORD_MESSAGES for the log text; any error while
        // logging is swallowed, so the reply is still sent.
        result = PasswordHasher.changeAdminPassword(userId, pwd);
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(sessionInfo.getTag());
            sb.append("[").append(session.getRemoteAddress().getHostAddress()).append("]");
            sb.append(" change super admin password -- ");
            sb.append(userId).append(" -- ");
            sb.append(PasswordHasher.CHANGE_PASSWORD_MESSAGES[result]);
            ServerContext.getLogger().debug(sb.toString());
        } catch (Exception ex) {
        }

        root = new XmlNode("ChangeSuperAdminPasswordAPI");
        root.setAttribute("userid", userId);
        root.setAttribute("result", result + "");

        session.send(root);
        // The session info is touched whatever the result, and closeAfterFlush lets the reply go
        // out before the connection ends.
        sessionInfo.touch();
        session.closeAfterFlush();
    }

}
