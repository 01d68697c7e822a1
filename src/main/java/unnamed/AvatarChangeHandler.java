/*
 * Changes a logged-in user's avatar and broadcasts an Avatar message, carrying the user name and
 * new avatar, to the user's room filtered by ServerBootstrap.levelOne. A session that is not
 * logged in is closed, and a request repeating the current avatar does nothing.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class AvatarChangeHandler extends AuthenticatedHandler {
	
	private static Logger log = Logger.getLogger(AvatarChangeHandler.class);

	@Override
	public final void handle(SessionHandler handler, Object message) {
		ClientSession s = handler.getSession();
		XmlNode req = (XmlNode)message;
		BuddySession logininfo = authenticate(handler, message);
		if (logininfo == null) return;

		if (!logininfo.isLoggedIn()) {
			ConnectionCloser.closeSession(s);
			return;
		}

		Room r = logininfo.getHandler();
		if (r == null) {
			log.warn("logout room is null, change avatar error");
			return;
		}
		
		String avatar = req.getChild("a").getText();
		if (avatar.equals(logininfo.getAvatar())) {
			// Debug logging here and below is skipped when logMode is 3.
			if(ServerBootstrap.logMode != 3){
				log.debug("same with the old avatar, return");
			}
			return;
		}
		
		// The avatar is stored before the broadcast, so repeating the same request later hits the
		// early return above.
		logininfo.setAvatar(avatar);

		XmlNode m = new XmlNode("Avatar");
		m.setAttribute("user", logininfo.getName());
		m.setAttribute("a", avatar);
		r.broadcastFiltered(m,null,null,ServerBootstrap.levelOne);

		if(ServerBootstrap.logMode != 3){
			log.debug(logininfo.getName()+ " change avatar to " + avatar);
		}
	}
}
