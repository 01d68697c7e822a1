/*
 * Logs a super admin in through the API. After the mode and IP checks, PasswordHasher.login checks
 * the userid and password, and its result goes into a LoginSuperAdminAPI reply. On result 1, any
 * existing session for that user is replaced by a new one keyed by a random UUID. That UUID is
 * returned as sid and checked by the other API handlers. The attempt is logged, and the connection
 * closes after the reply.
 */
package unnamed;

import java.util.UUID;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * 登录超级Admin。
 */

public class LoginSuperAdminHandler implements CommandHandler {
    static {
        Logger.getLogger(LoginSuperAdminHandler.class);
    }

    public final void handle(SessionHandler f, Object pack) {
        // This handler only runs when the licence mode is 3 and otherwise gives no reply.
        boolean isOpen = ServerBootstrap.getCurrentServer().getConfig().getMode() == 3;
        if (!isOpen) {
            return;
        }
        final ClientSession ss = f.getSession();
        
        XmlNode reply;
        XmlNode request = (XmlNode)pack;
        String userId = request.getChild("userid").getText().trim();
        String password = request.getChild("password").getText().trim();
        
        userId = userId.trim();

        boolean isAllow = IpAccessChecker.isAddressAllowed(ss);
        if (!isAllow) {
            SessionKiller.kill(ss, SessionKiller.ACCESS_DENIED_MODE);
            return;
        }
        
        int result = PasswordHasher.login(userId, password);
        reply = new XmlNode("LoginSuperAdminAPI");
        reply.setAttribute("userid", userId);
        reply.setAttribute("result", result + "");
        
        if (result == 1) {
            // Removing the old session first leaves each user with at most one session; the
            // previous sid stops matching.
            SessionInfo si = ServerContext.getSessionManager().findSessionByUser(userId);
            if (si != null) {
                ServerContext.getSessionManager().removeSession(si.getName());
            }
            
            String newSID = UUID.randomUUID().toString();
            reply.setAttribute("sid", newSID);
            
            // The tag holds the userid, which StartGroupHandler reads back for its log line.
            si = new SessionInfo();
            si.touch();
            si.setName(newSID);
            si.setTag(userId);
            ServerContext.getSessionManager().addSession(newSID, si);
        }

        // Logging failures are swallowed, such as a result outside LOGIN_MESSAGES, so the reply is
        // still sent.
        try {
            StringBuffer buffer = new StringBuffer();
            buffer.append(userId);
            buffer.append("[").append(ss.getRemoteAddress().getHostAddress())
                    .append("]");
            buffer.append(" login super admin -- ").append(
                    PasswordHasher.LOGIN_MESSAGES[result]);
            ServerContext.getLogger().debug(buffer.toString());
        } catch (Exception e1) {
        }
        
        ss.send(reply);
        ss.closeAfterFlush();
    }
}
