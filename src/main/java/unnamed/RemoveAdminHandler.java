/*
 * Removes an admin account on request. After authentication and verification, the named id is
 * looked up and deleted from the Users/admin section of the server XML. Once the file is written,
 * the id is dropped from the group's admin and blocked-name lists, and live sessions under that
 * name are closed. Result 0 is success, 1 means no such admin, and 2 covers self-removal and
 * failures.
 */
package unnamed;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;
import com.alsara.jchat.ServerBootstrap;

public class RemoveAdminHandler extends AuthenticatedHandler {
	private static final Logger log = Logger.getLogger(RemoveAdminHandler.class);
	private static String[] resultMessages = {"REMOVE_ADMIN_SUCCESS",
		"REMOVE_ADMIN_NOT_EXIST", "REMOVE_ADMIN_ERROR"};

	@Override
	public final void handle(SessionHandler handler, Object message) {
		// The default of 2 also applies when the admin is known in memory but has no matching XML
		// node, since the loop then ends without changing it.
		int result = 2;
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
			log.warn("Remove admin, no permission - " + attendee);
			return;
		}
		String id = request.getChild("id").getText();
		if (group.getAdminUser(id) == null) {
			result = 1;
		} else {
			// Admins cannot remove their own account; the comparison ignores case.
			if (id.equalsIgnoreCase(user.getName())) {
				result = 2;
			} else {
				synchronized (group.getSyncLock()) {
					Element usersNode;
					Element admin;
					Iterator iter;
					usersNode = group.getDocument()
						.getRootElement().getChild("Users");
					admin = usersNode.getChild("admin");
					// The loop breaks right after the matching node, so the iterator is never
					// advanced after removeContent changes the list.
					for (iter = admin.getChildren().iterator(); iter.hasNext();) {
						Element node;
						String name;
						node = (Element)iter.next();
						name = node.getAttribute("name").getValue();
						if (name.equalsIgnoreCase(id)) {
							if (admin.removeContent(node)) {
								if (XmlDocuments.write(group.getDocument(),
										group.getServerXmlPath())) {
									// The in-memory lists change only after the file write
									// succeeds.
									group.removeAdminUser(id);
									group.removeBlockedName(id);
									BuddySession[] sessions = group.getUserTableValues();
									BuddySession member;
									// Each session under the removed name is sent MSG_11 and then
									// closed; a failed send is ignored so the close still happens.
									for (int i = 0; i < sessions .length; i++) {
										if ((member = sessions[i])
												.getName().equalsIgnoreCase(id)) {
											try {
												member.getSender().send(
														ConnectionCloser.MSG_11);
											} catch (Exception e1) {
												;
											}
											ConnectionCloser
												.closeSession(member.getSender());
										}
									}
									result = 0;
								} else {
									result = 2;
								}
							} else {
								result = 2;
							}
							break;
						}
					}
				}
			}
		}
		XmlNode reply;
		(reply = request.clone()).setAttribute("result", result + "");
		// A success is broadcast to the group's admin consoles, while failures go only to the requester.
		if (result == 0) {
			group.roomBroadcaster.broadcastToType(reply, ServerBootstrap.stateFour);
		} else {
		    user.getSender().send(reply);
		}
		group.logDebug(user.getName()
	           + "[ip:"
	           + user.getSender().getRemoteAddress().getHostAddress()
	           + "] remove admin " + attendee + " -- " + resultMessages[result]);
	}
}
