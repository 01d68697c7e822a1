/*
 * Answers a logged-in, verified user with a copy of the request whose "fl" attribute lists every
 * key of ChatServer.commandHandlers, each followed by a comma. Callers that fail authentication
 * get no reply. A session that is not logged in is closed.
 */
package unnamed;

import java.util.Set;

import org.apache.log4j.Logger;

public class RequestProtocolFilterHandler extends AuthenticatedHandler {
	
	private static final Logger logger = 
		Logger.getLogger(RequestProtocolFilterHandler.class);

	@Override
	@SuppressWarnings("unchecked")
	public final void handle(SessionHandler sessionHandler, Object message) {

		
		ClientSession session = sessionHandler.getSession();		
		BuddySession buddySession = authenticate(sessionHandler, message);
		
		// check whether the user is authenticated
		if (buddySession == null) {
			return;
		}
		
		if (!buddySession.isLoggedIn()) {
			ConnectionCloser.closeSession(session);
			return;
		}		
		
		// check user permission
		if (buddySession.isVerified() == false) {
			
			logger.warn("Request protocol filter, no permission - " + buddySession.getName());
			return;
		}
		
		XmlNode xmlNode = (XmlNode) message;
		ChatGroup3 cg = buddySession.getServer();

		XmlNode resNode = xmlNode.clone();
		StringBuffer filterList = new StringBuffer();
		
		// configuration protocol filter message
		for (String filter : (Set<String>) ChatServer.commandHandlers.keySet()) {
			filterList.append(filter).append(",");
		}
		resNode.setAttribute("fl", filterList.toString());
		buddySession.getSender().send( resNode );
		
		cg.logDebug( buddySession.getName() + 
						"[ip:" + buddySession.getSender().getRemoteAddress().getHostAddress() + "]" +
						" request protocol filter");	
	}
}
