/*
 * Changes an admin account's password for a logged-in, verified user and replies with a result
 * code. The target account is named by the "id" child when it is present, and otherwise it is the
 * caller's own name. The new password is MD5-hashed, lowercased and written to the matching admin
 * element of the server XML, and then the file is saved. The in-memory admin entry is updated only
 * after that save succeeds, and a failed save puts the old XML attributes back.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;
import com.alsara.jchat.ServerBootstrap;

/**
 * To change admin password.
 * </p>
 * 
 */
public class ChangeAdminPasswordHandler extends AuthenticatedHandler {
	private static final Logger logger = Logger.getLogger(ChangeAdminPasswordHandler.class);

	/**
	 * Indexed by the result code: 0 success, 1 no such admin, 2 error. The code sent back and the
	 * logged text must stay aligned with this order.
	 */
	private static String[] resultMessages = new String[] { "CHANGPWD_SUCCESS", "CHANGE_ADMINPWD_ADMIN_NOT_EXIST",
			"CHANGPWD_ERROR" };

	public ChangeAdminPasswordHandler() {
		super();
	}

	@Override
	public final void handle(SessionHandler session, Object message) {
		ClientSession clientSession = session.getSession();

		final XmlNode msg = (XmlNode) message;
		BuddySession user = authenticate(session, message);

		if (user == null) {
			return;
		}

		if (!user.isLoggedIn()) {
			ConnectionCloser.closeSession(clientSession);
			return;
		}

		final ChatGroup3 group = user.getServer();

		if (!user.isVerified()) {
			logger.warn("Change admin password, no permission - " + user.getName());
			return;
		}

		String screenName = null;
		if (msg.getChild("id") != null) {
			screenName = msg.getChild("id").getText();
		} else {
			screenName = user.getName();
		}
		final String newPwd = msg.getChild("newpwd").getText();

		// Starts at 2, so an empty password reports an error. So does an admin that exists in
		// memory but has no matching XML element.
		int resultCode = 2;

		final ParamMatcher admin = group.getAdminUser(screenName);

		if (newPwd.length() == 0) {
			resultCode = 2;
		} else if (admin != null) {
			// Read before the lock from the in-memory entry, which stays unchanged until the save
			// succeeds. They are used to restore the XML attributes if writing fails.
			String oldPwd = admin.getValue();
			boolean oldMd5 = admin.isMd5();

			synchronized (group.getSyncLock()) {
				final Element users_r = group.getDocument().getRootElement().getChild("Users");
				final Element admin_r = users_r.getChild("admin");
				final List admins_r = admin_r.getChildren();

				Element adminAccount_r;

				for (Iterator it = admins_r.iterator(); it.hasNext();) {
					adminAccount_r = (Element) it.next();
					// Names match case-insensitively, and the loop stops at the first match.
					if (adminAccount_r.getAttribute("name").getValue().equalsIgnoreCase(screenName)) {
						final String encryptPassword = (ServerBootstrap.md5Digest.encrypt(newPwd)).toLowerCase();
						adminAccount_r.setAttribute("passwd", encryptPassword);
						adminAccount_r.setAttribute("md5", "On");

						if (XmlDocuments.write(group.getDocument(), group.getServerXmlPath())) {
							/** update the admin's password. * */
							admin.setValue(encryptPassword);
							admin.setMd5(true);

							/** successful. * */
							resultCode = 0;
						} else {
							/** restore the old value. * */
							adminAccount_r.setAttribute("passwd", oldPwd);
							adminAccount_r.setAttribute("md5", (oldMd5 ? "On" : "Off"));
							/** failed. * */
							resultCode = 2;
						}
						break;
					}
				}
			}
		} else {
			resultCode = 1;
		}

		XmlNode msgClone = msg.clone();
		msgClone.setAttribute("result", String.valueOf(resultCode));
		user.getSender().send(msgClone);
		group.logDebug(user.getName() + "[ip:" + user.getSender().getRemoteAddress().getHostAddress() + "] change admin "
				+ screenName + " password -- " + resultMessages[resultCode]);
	}
}
