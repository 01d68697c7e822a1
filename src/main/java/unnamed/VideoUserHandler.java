/*
 * After authentication, calls removeIgnored for the named user and echoes the request with r set
 * to "0" on success or "1" otherwise. On success, a RemoveVideoUser notice with the caller's name
 * goes to that user if online in the group.
 */
package unnamed;

/**
 * Removes a video user and, when that succeeds, notifies the removed user.
 */
public final class VideoUserHandler extends AuthenticatedHandler
{
	
	@Override
	public final void handle(final SessionHandler handler, Object obj)
	{
		final ClientSession session = handler.getSession();
		XmlNode request = (XmlNode)obj;
		final BuddySession buddy = authenticate(handler,obj);
		if (buddy==null) return;
		// A caller who is authenticated but not logged in gets the session closed and no reply.
		if (buddy.isLoggedIn()==false) {
			ConnectionCloser.closeSession(session);
			return;
		}
		final ChatGroup3 enterprise = buddy.getServer();
		String name = request.getChild("n").getText();
		boolean result = buddy.removeIgnored(name);
		XmlNode xnResp = request.clone();
		xnResp.setAttribute("r",(result?"0":"1"));
		BuddySession toBuddy;
		if (result==true && (toBuddy = enterprise.findUserByNick(name))!=null) 
		{
			XmlNode notice = new XmlNode("RemoveVideoUser");
			notice.setAttribute("vn",buddy.getName());
			toBuddy.getSender().send(notice);
		}
		buddy.getSender().send(xnResp);
	}
}
