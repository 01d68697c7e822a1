package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;

/**
 * Turns the change-nickname module of the group on or off ("EditCN"), for a verified user whose
 * group licence has the module.
 */
public class EditChangeNicknameHandler extends AuthenticatedHandler {
	private static final Logger log = Logger.getLogger(EditChangeNicknameHandler.class);
	private static int resultSuccess = 0;
	private static int resultError = 1;
	private static int resultNotActiveModule = 2;
	private static String[] resultMessages = {"EDIT_CHANGE_NICK_SUCCESS",
		"EDIT_CHANGE_NICK_ERROR", "EDIT_CHANGE_NICK_NOT_ACTIVE_MODULE"};

	@Override
	public final void handle(SessionHandler handler, Object message) {
		ClientSession session = handler.getSession();
		XmlNode request = (XmlNode)message;
		BuddySession user;
		if ((user = authenticate(handler, message)) == null) {
			return;
		}
		if (!user.isLoggedIn()) {
			ConnectionCloser.closeSession(session);
			return;
		}
		ChatGroup3 group = user.getServer();
		String attendee = user.getName();
		// An unverified user gets no reply, only this log line.
		if (!user.isVerified()) {
			log.warn("edit change nickname module, no permission - " + attendee);
			return;
		}
		int result;
		try {
			// Code 2 when the group licence lacks the module; the file and the flag are left as
			// they are.
			if (group.getGateway().getConfig().isChangeNicknameEnabled()) {
				// Only the text "1" turns the module on; any other text turns it off.
				boolean e = request.getChild("e").getText().equals("1");
				// The file is only written when the requested flag differs from the current one.
				if (group.isChangeNickEnabled() != e) {
					// The document is changed and written under the group's sync lock, so no other
					// edit made under that lock falls between the two.
					synchronized (group.getSyncLock()) {
						Element changeNick = group.getDocument().getRootElement()
							.getChild("Modules").getChild("change-nick");
						changeNick.setAttribute("enable", e ? "On" : "Off");
						// On a write failure the attribute is reset to the current flag, so the
						// XML matches group state.
						if (XmlDocuments.write(group.getDocument(), group.getServerXmlPath())) {
							group.setChangeNickEnabled(e);
							result = resultSuccess;
						} else {
							changeNick.setAttribute("enable", group.isChangeNickEnabled() ? "On" : "Off");
							result = resultError;
						}
					}
				} else {
					// Already in the requested state: success, and the file is not touched.
					result = resultSuccess;
				}
			} else {
				result = resultNotActiveModule;
			}
		} catch (Exception e) {
			// Any exception, such as a missing "e" child or a missing Modules/change-nick element,
			// gives code 1.
			result = resultError;
		}
		XmlNode reply;
		(reply = request.clone()).setAttribute("result", result + "");
		user.getSender().send(reply);
		// The result is always 0, 1 or 2 here, within resultMessages.
		group.logDebug(user.getName()
	           + "[ip:"
	           + user.getSender().getRemoteAddress().getHostAddress()
	           + "] edit change nickname module -- " + resultMessages[result]);
	}
}
