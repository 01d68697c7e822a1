/*
 * Answers a one-shot server info request. The session must still be registered in
 * ConnectionAcceptTask.connectionsBySession, and removing it there means a second info command on
 * the same session is rejected and the session closed. The current server builds the reply from a
 * copy of the request and its config, and the uptime in milliseconds is added as "ut". The session
 * is closed after the reply is flushed.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class ConnectionInfoHandler implements CommandHandler
{
    private final Logger logger = Logger.getLogger(ConnectionInfoHandler.class);

    public final void handle(SessionHandler context, Object command)
    {
        ClientSession session = context.getSession();

        if (ConnectionAcceptTask.connectionsBySession.remove(session) == null)
        {
            logger.warn("Error connection Info command -- " + session.getSession());
            session.closeSession(0);
            return;
        }

        XmlNode request = (XmlNode) command;
        XmlNode response = ServerBootstrap.getCurrentServer().buildInfo(request.clone(),
                ServerBootstrap.getCurrentServer().getConfig());

        long upTime = System.currentTimeMillis() - ServerBootstrap.startTime;
        response.setAttribute("ut", upTime + "");

        session.send(response);

        session.closeAfterFlush();
    }
}
