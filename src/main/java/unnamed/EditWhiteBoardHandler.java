/*
 * Updates the whiteboard module settings from an admin request: enabled flag, draw and modify
 * permissions, width and height. The new values are written to the server XML under the group's
 * sync lock, then mirrored into the group. If every field already matches, success is reported
 * without a write. A failed write restores all five attributes from the group's current values, so
 * the document and memory stay in step. The result is echoed on the cloned request and logged with
 * its label.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;

public class EditWhiteBoardHandler extends AuthenticatedHandler {
	private static final Logger log = Logger.getLogger(EditWhiteBoardHandler.class);
	/**
	 * These codes index resultMessages, so their values and that array's order must stay aligned.
	 */
	private static int resultSuccess = 0;
	private static int resultError = 1;
	private static int resultNotActiveModule = 2;
	private static String[] resultMessages = {"EDIT_WHITE_BOARD_SUCCESS",
		"EDIT_WHITE_BOARD_ERROR", "EDIT_WHITE_BOARD_NOT_ACTIVE_MODULE"};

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
			log.warn("edit white board module, no permission - " + attendee);
			return;
		}
		int result;
		try {
			if (group.getGateway().getConfig().isWhiteBoardEnabled()) {
				boolean e = request.getChild("e").getText().equals("1");
				String udp = request.getChild("udp").getText().trim();
				String ump = request.getChild("ump").getText().trim();
				// A non-numeric w or h throws NumberFormatException before the document is
				// touched, which the catch below turns into resultError.
				int w = Integer.parseInt(request.getChild("w").getText());
				int h = Integer.parseInt(request.getChild("h").getText());
				// Permissions compare case-insensitively, so a change that differs only in letter
				// case counts as unchanged and is not written.
				if (!(group.isWhiteBoardEnabled() == e && group.getUserDrawPermission().equalsIgnoreCase(udp)
					&& group.getUserModifyPermission().equalsIgnoreCase(ump) && group.getWhiteBoardWidth() == w
					&& group.getWhiteBoardHeight() == h)) {
					synchronized (group.getSyncLock()) {
						Element parent;
						Element whiteBoard;
						parent = group.getDocument().getRootElement()
							.getChild("Modules");
						whiteBoard = parent.getChild("white-board");
						whiteBoard.setAttribute("enable", e ? "On" : "Off");
						whiteBoard.setAttribute("userDrawPermission", udp);
						whiteBoard.setAttribute("userModifyPermission", ump);
						whiteBoard.setAttribute("width", w + "");
						whiteBoard.setAttribute("height", h + "");
						// Group fields are updated only after the file write succeeds.
						if (XmlDocuments.write(group.getDocument(),
								group.getServerXmlPath())) {
	   						group.setWhiteBoardEnabled(e);
	   						group.setUserDrawPermission(udp);
	   						group.setUserModifyPermission(ump);
	   						group.setWhiteBoardWidth(w);
	   						group.setWhiteBoardHeight(h);
	   						result = resultSuccess;
	   					} else {
							whiteBoard.setAttribute("enable", group.isWhiteBoardEnabled() ? "On"
								: "Off");
							whiteBoard.setAttribute("userDrawPermission", group
								.getUserDrawPermission());
							whiteBoard.setAttribute("userModifyPermission", group
								.getUserModifyPermission());
							whiteBoard.setAttribute("width", group.getWhiteBoardWidth()
								+ "");
							whiteBoard.setAttribute("height", group.getWhiteBoardHeight()
								+ "");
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
		XmlNode reply;
		(reply = request.clone()).setAttribute("result", result + "");
		user.getSender().send(reply);
		group.logDebug(user.getName()
	           + "[ip:"
	           + user.getSender().getRemoteAddress().getHostAddress()
	           + "] edit white board module -- " + resultMessages[result]);
	}
}
