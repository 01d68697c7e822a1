/*
 * Handles a request to add a bot account. A verified, logged-in sender on a server with the remote
 * controller enabled has its account and password passed to ServerBootstrap.joinServer, and the
 * request is echoed back with the permission level as the result.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.jchat.Permission;
import com.alsara.jchat.ServerBootstrap;

public class AddBotHandler extends AuthenticatedHandler {

	private static final Logger log = Logger.getLogger(
			AddBotHandler.class);

	/**
	 * Creates a new instance of AddBotHandler
	 */
	public AddBotHandler() {

	}

	@Override
	public final void handle(SessionHandler handler, Object message) {

		// not available in licence mode 3
		boolean connectMode = ServerBootstrap.getCurrentServer().getConfig().getMode() == 3;

		if (connectMode)
			return;

		ClientSession session = handler.getSession();
		XmlNode nodeRoot = (XmlNode) message;

		BuddySession buddySession = authenticate(handler, message);

		if (buddySession == null)
			return;

		if (!buddySession.isLoggedIn()) {
			ConnectionCloser.closeSession(session);
			return;
		}

		String username = buddySession.getName();

		if (!buddySession.isVerified()) {
			log.warn("Add bot, no permission - " + username);
			return;
		} else {
			ChatGroup3 server = buddySession.getServer();

			if (!server.isRemoteControllerEnabled())
				return;

			String account = nodeRoot.getChild("a").getText();
			String password = nodeRoot.getChild("p").getText();
			boolean enable = true;

			// The e child is optional. When it is present, only the text 1 (in any case) keeps the
			// bot enabled, so e=0 or e=yes both disable it.
			if (nodeRoot.getChild("e") != null)
				enable = nodeRoot.getChild("e").getText().equalsIgnoreCase("1");

			Permission permission = ServerBootstrap.joinServer(account, password, enable, server.getMonitorRegistry());

			XmlNode responseRoot = nodeRoot.clone();
			responseRoot.setAttribute("r", permission.getLevel() + "");

			// Only level 0 adds the new connection's token and enabled flag, giving for example
			// r=0 id=<token> l=1; any other level sends r alone.
			if (permission.getLevel() == 0) {
				ClientConnection newbotinfo = permission.getSession();
				responseRoot.setAttribute("id", newbotinfo.getToken());
				responseRoot.setAttribute("l", newbotinfo.isEnabled() ? "1" : "0");
				newbotinfo.sendBlockNotice();
			}

			buddySession.getSender().send(responseRoot);
		}
	}
}
