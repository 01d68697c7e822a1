package unnamed;

import org.apache.log4j.Logger;

/**
 * Sets the user's own message key ("Suhk"), when the group encrypts messages. Init sent the
 * client a public key ("iem"); the client sends its key encrypted with it as "k". Room keys
 * (Enter) and private messages (TalkMsg) are then encrypted with this key. The request goes back
 * with "r": 0 set, 1 not set.
 */
public class RoomListLoginHandler extends AuthenticatedHandler {
	private static final Logger log = Logger.getLogger(RoomListLoginHandler.class);

	@Override
	public final void handle(SessionHandler handler, Object message) {
		XmlNode request = (XmlNode) message;
		BuddySession user;
		if ((user = authenticate(handler, message)) == null) {
			return;
		}
		// Without encryption Init made no key pair, so there is nothing to decrypt with.
		if (!user.getServer().isEncryptMessageEnabled()) {
			// No reply is sent in this case.
			return;
		}
		// A missing "k" or any failure below leaves the result at 1.
		int result = 1;
		try {
			user.setCryptoKey(user.encrypt(request.getChild("k").getText()));
			result = 0;
		} catch (Exception e) {
			log.error("set user key error -- " + user.getIp() + " -- " + e);
		}
		XmlNode reply = request.clone();
		reply.removeAttribute("k");
		// The result is sent back as "0" or "1".
		reply.setAttribute("r", result + "");
		user.getSender().send(reply);
	}
}
