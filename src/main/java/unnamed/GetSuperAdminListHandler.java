/*
 * Returns the super-admin list over an API connection. After the mode and IP checks, the request's
 * sid must match a stored session. The reply built by PasswordHasher.appendUsers is then sent
 * before the connection closes.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * 获取超级Admin列表。
 */

public class GetSuperAdminListHandler implements CommandHandler {
    static {
        Logger.getLogger(GetSuperAdminListHandler.class);
    }

    public final void handle(SessionHandler f, Object pack) {
        // This handler only runs when the licence mode is 3. An unknown sid kills the
        // connection.
        boolean isOpen = ServerBootstrap.getCurrentServer().getConfig().getMode() == 3;
        if (!isOpen) {
            return;
        }
        
        final ClientSession ss = f.getSession();
        
        XmlNode reply = null;
        XmlNode request = (XmlNode)pack;

        // A disallowed address is killed with ACCESS_DENIED_MODE before the sid is read.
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
        
        reply = new XmlNode("GetSuperAdminListAPI");
        
        ss.send(PasswordHasher.appendUsers(reply));
        // The session is refreshed only after a valid sid has produced a reply.
        si.touch();
        
        // The connection ends once the reply is written, so each connection serves one request.
        ss.closeAfterFlush();
    }
}
