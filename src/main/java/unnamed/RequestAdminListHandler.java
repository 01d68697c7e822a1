/*
 * Sends a logged-in, verified user the admin users of their group. The reply is a RequestAdminList
 * element with one u child per admin, whose id is the admin's name. A session that is not logged
 * in is closed, and an unverified user gets only a warning in the log. Each answered request is
 * written, with the caller's address, to the group's debug log.
 */
package unnamed;

import org.apache.log4j.Logger;

/**
 * Sends the list of admin users of the group
 */
public class RequestAdminListHandler extends AuthenticatedHandler {

	private static final Logger log = Logger.getLogger(RequestAdminListHandler.class);

	@Override
	public final void handle(SessionHandler handler, Object message) {
		ClientSession s = handler.getSession();
		BuddySession logininfo = authenticate(handler, message);
		if (logininfo == null) return;

		if (!logininfo.isLoggedIn()) {
			ConnectionCloser.closeSession(s);
			return;
		}
		
		if (!logininfo.isVerified()) {
			log.warn("RequestAdminList, no permission - "+logininfo.getName());
			return;
		}

		ChatGroup3 g = logininfo.getServer();
		
		XmlNode m = new XmlNode("RequestAdminList");
		ParamMatcher[] admins = g.getAdminUsers();
		// An empty admin array still produces a reply, with no u children.
		for(int i = 0; i < admins.length; i++)
		{
			XmlNode uNode = new XmlNode("u");
			uNode.setAttribute("id",admins[i].getName());
			m.addChild(uNode);
		}
		logininfo.getSender().send(m);

		g.logDebug(logininfo.getName()+"[ip:"+logininfo.getSender().getRemoteAddress().getHostAddress()+"] request admin list");
	}
}
