/*
 * Handles a request to add a super admin account. It acts only when the server config mode is 3.
 * It kills the session if IpAccessChecker rejects the address or if the sid matches no known
 * session, and otherwise calls PasswordHasher.addAdmin with the request's userid and password. The
 * numeric result is logged with the session tag and remote address, sent back in an
 * AddSuperAdminAPI node, and the connection is closed once the reply is flushed.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class AddSuperAdminHandler implements CommandHandler
{
    private static final Logger logger = Logger.getLogger(AddSuperAdminHandler.class);
    
    @Override
    public final void handle(SessionHandler context, Object command)
    {
        ClientSession session = context.getSession();
        
        // In any other mode the request is dropped with no reply, and the session stays open.
        if (ServerBootstrap.getCurrentServer().getConfig().getMode() != 3) return;
        
        if (!IpAccessChecker.isAddressAllowed(session))
        {
            SessionKiller.kill(session, SessionKiller.ACCESS_DENIED_MODE);
            return;
        }
        
        XmlNode request = (XmlNode)command;
        
        String sessionId = request.getAttribute("sid").getValue();
        
        SessionInfo sessionInfo = ServerContext.getSessionManager().findSession(sessionId);
        
        if (sessionInfo == null)
        {
            SessionKiller.kill(session, SessionKiller.SESSION_ID_ERROR_MODE);
            return;
        }
        
        String userId = request.getAttribute("userid").getValue();
        String password = request.getAttribute("password").getValue();
        
        // result is used as an index into PasswordHasher.ADD_ADMIN_MESSAGES for the log line and
        // is returned to the client as text.
        int result = PasswordHasher.addAdmin(userId, password);
        
        // Exceptions while building or writing the log line are swallowed, so the reply is still
        // sent.
        try
        {
            StringBuffer logBuf = new StringBuffer();
            
            logBuf.append(sessionInfo.getTag());
            logBuf.append("[").append(session.getRemoteAddress().getHostAddress()).append("]");
            logBuf.append(" add super admin -- ");
            logBuf.append(userId);
            logBuf.append(" -- ");
            logBuf.append(PasswordHasher.ADD_ADMIN_MESSAGES[result]);
            
            ServerContext.getLogger().debug(logBuf.toString());
        } catch (Exception e)
        {
        }
        
        XmlNode response = new XmlNode("AddSuperAdminAPI");
        
        response.setAttribute("userid", userId);
        response.setAttribute("result", result + "");
        
        session.send(response);
        
        sessionInfo.touch();
        
        // The session is closed after this single reply has been flushed.
        session.closeAfterFlush();
    }
}
