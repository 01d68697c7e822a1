/*
 * Turns the remote controller module on or off for a logged-in, verified user. The wanted state
 * comes from the "e" child: "1" means on and anything else means off. If the gateway config has
 * the remote module off, the reply is RESULT_NOT_ACTIVE and nothing changes. Otherwise the
 * "enable" attribute is changed and the file saved under the group's lock, and the in-memory flag
 * changes only after the save succeeds. A failed save puts back the attribute from the flag, which
 * is still unchanged.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;

/**
 * To process the remote controller edition request.
 * </p>
 * 
 */
public class RemoteControllerEditHandler extends AuthenticatedHandler {
	private static final Logger logger = Logger.getLogger(RemoteControllerEditHandler.class);

	private static int RESULT_SUCCESS = 0;

	private static int RESULT_ERROR = 1;

	private static int RESULT_NOT_ACTIVE = 2;

	private static String[] resultMessages = new String[] { "EDIT_REMOTE_CONTROLLER_SUCCESS", "EDIT_REMOTE_CONTROLLER_ERROR",
			"EDIT_REMOTE_CONTROLLER_NOT_ACTIVE_MODULE" };

	public RemoteControllerEditHandler() {
		super();
	}

	@Override
	public final void handle(SessionHandler session, Object message) {
		ClientSession clientSession = session.getSession();

		final XmlNode msg = (XmlNode) message;
		final BuddySession chatUser = authenticate(session, message);

		if (chatUser == null) {
			return;
		}

		if (!chatUser.isLoggedIn()) {
			ConnectionCloser.closeSession(clientSession);
			return;
		}

		final ChatGroup3 group = chatUser.getServer();
		final String userName = chatUser.getName();

		if (!chatUser.isVerified()) {
			logger.warn("edit chat room remote controller msn edition module, no permission - " + userName);
			return;
		}

		int resultCode = RESULT_SUCCESS;
		try {
			/** check that the module is active in the config. * */
			if (!group.getGateway().getConfig().isRemoteEnabled()) {
				resultCode = RESULT_NOT_ACTIVE;
			} else {
				boolean enable = msg.getChild("e").getText().equals("1");
				// Asking for the state already in effect writes nothing and reports success.
				if (group.isRemoteControllerEnabled() != enable) {
					synchronized (group.getSyncLock()) {
						Element remote_controller_module = group.getDocument().getRootElement().getChild("Modules")
								.getChild("remote-controller");
						/** update the enable attribute. * */
						remote_controller_module.setAttribute("enable", (enable ? "On" : "Off"));
						/** do it firstly to update the file. * */
						if (XmlDocuments.write(group.getDocument(), group.getServerXmlPath())) {
							/** save successfully, modify the memory value. * */
							group.setRemoteControllerEnabled(enable);
						} else {
							/** restore the attribute. * */
							remote_controller_module.setAttribute("enable", (group.isRemoteControllerEnabled() ? "On" : "Off"));
							/** report the error. * */
							resultCode = RESULT_ERROR;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception, for example a missing "e" child or module element, yields
			// RESULT_ERROR, and the echoed reply is still sent.
			resultCode = RESULT_ERROR;
		}

		XmlNode msgClone = msg.clone();
		msgClone.setAttribute("result", String.valueOf(resultCode));
		chatUser.getSender().send(msgClone);
		group.logDebug(chatUser.getName() + "[ip:" + chatUser.getSender().getRemoteAddress().getHostAddress()
				+ "] edit chat room remote controller msn edition module -- " + resultMessages[resultCode]);
	}
}
