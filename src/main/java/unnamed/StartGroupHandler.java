/*
 * Starts a chat group on an API request. It requires mode 3, an allowed caller address, and a sid
 * matching a session created by LoginSuperAdminHandler. GroupManager.checkGroup is then run on
 * group name g, and its result code is echoed in a StartGroupAPI reply. The attempt is logged
 * under the session tag, which is the super admin's userid. The session is then refreshed and the
 * connection closed after flushing.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class StartGroupHandler implements CommandHandler {
    static {
        Logger.getLogger(StartGroupHandler.class);
    }

    public final void handle(SessionHandler f, Object pack) {
        // Without mode 3, the request is dropped with no reply.
        boolean isOpen = ServerBootstrap.getCurrentServer().getConfig().getMode() == 3;
        if (!isOpen) {
            return;
        }
        final ClientSession ss = f.getSession();
        
        XmlNode reply;
        XmlNode request = (XmlNode)pack;
        
        boolean isAllow = IpAccessChecker.isAddressAllowed(ss);
        if (!isAllow) {
            SessionKiller.kill(ss, SessionKiller.ACCESS_DENIED_MODE);
            return;
        }

        String sid = request.getChild("sid").getText();
        
        SessionInfo si = ServerContext.getSessionManager().findSession(sid);
        if (si == null) {
            SessionKiller.kill(ss, SessionKiller.SESSION_ID_ERROR_MODE);
            return;
        }

        String name = request.getChild("g").getText().trim();
        
        int result = GroupManager.checkGroup(name);
        
        // Logging errors are swallowed so that a result index outside startGroupMessages does not
        // block the reply.
        try {
            StringBuffer buffer = new StringBuffer();
            buffer.append(si.getTag());
            buffer.append("[").append(ss.getRemoteAddress().getHostAddress())
                    .append("]");
            buffer.append(" start group -- ").append(name);
            buffer.append(" -- ").append(
                    GroupManager.startGroupMessages[result]);
            ServerContext.getLogger().debug(buffer.toString());
        } catch (Exception e) {
        }

        reply = new XmlNode("StartGroupAPI");
        reply.setAttribute("g", name);
        reply.setAttribute("result", result + "");
        ss.send(reply);

        // The session is refreshed only after a valid sid has produced a reply.
        si.touch();

        ss.closeAfterFlush();
    }
}
