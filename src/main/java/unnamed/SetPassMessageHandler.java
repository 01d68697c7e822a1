/*
 * Sets whether a room passes all messages. The caller must be logged in and either verified or an
 * admin of their room, and the group must use moderated chat. The new value is saved through the
 * group's monitor registry, and the original request is broadcast to the room.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * Set pass_message value
 */
public class SetPassMessageHandler extends AuthenticatedHandler {

	private static Logger log = Logger.getLogger(SetPassMessageHandler.class);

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
			log.warn("login room is null, error typing message");
			return;
		}
		
		// An unverified user continues only as a room admin; anyone else is dropped without a
		// reply.
		if (!logininfo.isVerified()) {
			if (r.isAdminUser(logininfo)) {
			} else {
				return;
			}
		}

		ChatGroup3 g = logininfo.getServer();

		if (!g.isModeratedChat()) {
			return;
		}
		
		String roomId = req.getChild("room").getText();
		String passStr = req.getChild("pass").getText();
		// A request naming any room other than the caller's current one is logged and ignored.
		if (!roomId.equals(r.getId())) {
			log.warn("error room id, faled to set passmessage value");
			return;
		}
		// Only the exact text "true" enables passing; anything else, such as "TRUE" or "1", sets
		// false.
		boolean pm = passStr.equals("true");
		r.setPassAllMessage(pm);
		g.getMonitorRegistry().saveRoom(r);
		
		r.broadcastFiltered(req, null, null, 0);
		
		if(ServerBootstrap.logMode != 3){
			log.debug(logininfo.getName()+ " set passAllMessage value" + passStr );
		}
	}
}
