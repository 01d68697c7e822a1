/*
 * Logs a client out by sending the IP filter's policy XML, dropping the session from the
 * connection map and closing it, ignoring any failure.
 */
package unnamed;

import com.alsara.jchat.ServerBootstrap;

public final class LogoutHandler2 implements CommandHandler
{
	public final void handle(final SessionHandler handler, Object obj)
	{
    	final ClientSession session = handler.getSession();
    	XmlNode xml = ServerBootstrap.getIpFilter().getPolicy();
    	try 
    	{
    		session.send(xml);
    		ConnectionAcceptTask.connectionsBySession.remove(session);
			session.closeSession(0);
    	}
    	catch ( Exception e ) {}
	}
}
