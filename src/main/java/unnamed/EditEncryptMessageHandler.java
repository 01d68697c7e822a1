/*
 * Toggles the group's encrypt-message module from an admin request. The flag in child e is
 * compared with the current setting, and only a change is written to the server XML file, under
 * the group's sync lock. The outcome 0, 1 or 2 is echoed in the cloned request's result attribute
 * and picks the log label from resultMessages.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;

public class EditEncryptMessageHandler extends AuthenticatedHandler {
	private static final Logger log = Logger.getLogger(EditEncryptMessageHandler.class);
	/**
	 * These three codes are also indexes into resultMessages, so their values and that array's
	 * order must stay aligned.
	 */
	private static int resultSuccess = 0;
	private static int resultError = 1;
	private static int resultNotActiveModule = 2;
	private static String[] resultMessages = {"EDIT_ENCRYPT_MESSAGE_SUCCESS",
		"EDIT_ENCRYPT_MESSAGE_ERROR", "EDIT_ENCRYPT_MESSAGE_NOT_ACTIVE_MODULE"};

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
		if (!user.isVerified()) {
			log.warn("edit encrypte message module, no permission - " + attendee);
			return;
		}
		int result;
		try {
			if (group.getGateway().getConfig().isEncryptEnabled()) {
				// Any text other than "1" means off; a missing e child throws and yields
				// resultError.
				boolean e = request.getChild("e").getText().equals("1");
				// An unchanged setting reports success without touching the file.
				if (group.isEncryptMessageEnabled() != e) {
					synchronized (group.getSyncLock()) {
						Element parent;
						Element encryptMessage;
						parent = group.getDocument().getRootElement().getChild(
								"Modules");
						encryptMessage = parent.getChild("encrypt-message");
						encryptMessage.setAttribute("enable", e ? "On" : "Off");
						// On a write failure the attribute is reset to the current flag, so the
						// XML matches group state. On success the group flag is updated too.
						if (XmlDocuments.write(group.getDocument(),
								group.getServerXmlPath())) {
	   						group.setEncryptMessageEnabled(e);
	   						result = resultSuccess;
	   					} else {
							encryptMessage.setAttribute("enable", group.isEncryptMessageEnabled()
								? "On" : "Off");
							result = resultError;
						}
					}
				} else {
					result = resultSuccess;
				}
			} else {
				result = resultNotActiveModule;
			}
		} catch (Exception e) {
			result = resultError;
		}
		// A reply goes out for success, error and inactive module alike; unverified users get
		// none.
		XmlNode reply;
		(reply = request.clone()).setAttribute("result", result + "");
		user.getSender().send(reply);
		group.logDebug(user.getName()
	           + "[ip:"
	           + user.getSender().getRemoteAddress().getHostAddress()
	           + "] edit encrypt message module -- " + resultMessages[result]);
	}
}
