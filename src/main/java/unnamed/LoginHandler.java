package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.AuthDispatcher;

/**
 * Handles the chat login <code>&lt;Login userid="" password="" nickname="" avatar="" /&gt;</code>.
 * The reply is sent by CheckUserExistCallback. Reasons: 0 login, 1 wrong password, 2 name in
 * use, 3 error, 4 no such user, 5 admin login.
 */
public class LoginHandler extends AuthenticatedHandler {

	static final Logger log = Logger.getLogger(LoginHandler.class);

	static final String[] LOGIN_RESULTS = new String[] {
			"LOGIN_SUCCESS", "LOGIN_PASSWORD_ERROR", "LOGIN_USER_EXIST",
			"LOGIN_ERROR", "LOGIN_USER_NOT_EXIST", "LOGIN_ADMIN_SUCCESS"
	};

	@Override
	public final void handle(SessionHandler sessionHandler, Object message) {
		XmlNode request = (XmlNode) message;
		BuddySession buddy = authenticate(sessionHandler, message);
		if (buddy == null) {
			return;
		}
		// a second Login on the same connection is ignored
		if (buddy.isLoggedIn()) {
			return;
		}

		ChatGroup3 group = buddy.getServer();
		String name = readAttribute(request, "userid");
		String password = readAttribute(request, "password");
		String nickname = readAttribute(request, "nickname");
		String avatar = readAttribute(request, "avatar");

		CheckUserExistCallback task = new CheckUserExistCallback(this, buddy, name, password, nickname, avatar);

		// guests log in with an empty password under a free name
		if (password.length() == 0) {
			if (group.isAllowVisit()) {
				group.authorize(name, task);
			} else {
				// Guests not allowed: reported as a wrong password (1).
				task.onResult(1, null);
			}
			return;
		}

		// the group's admins (server.xml Users/admin) log in in every mode
		ParamMatcher admin = group.getAdminUser(name);
		if (admin != null) {
			// Admins are checked before the ban list and the security level. 5 on a match, else 1.
			task.onResult(admin.matches(password) ? 5 : 1, null);
			return;
		}

		// a banned name is refused, as ChatGroup3.authorize refuses it to a guest
		if (group.getBaseListManager().containsUpperWord(name)) {
			// 2 is the "name in use" reason, the same one a guest gets.
			task.onResult(2, null);
			return;
		}

		// Level 0 checks group.admins and level 4 the auth URL, which answers the callback later.
		// Other levels ask userChannel.
		switch (group.getSecurityLevel()) {
		case 0:
			task.onResult(group.admins.checkLogin(name, password), null);
			break;
		case 4:
			AuthDispatcher.authenticate(buildLoginUrl(name, password, group), task);
			break;
		default:
			task.onResult(group.userChannel.checkLogin(name, password, false), null);
			break;
		}
	}

	private static String readAttribute(XmlNode request, String key) {
		// A missing field reads as empty, so a Login without a password is a guest login.
		if (request.getChild(key) == null) {
			return "";
		}
		return request.getChild(key).getText().trim();
	}

	/**
	 * The group's auth URL with %username% and %password% filled in, as AuthUrlHandler builds it.
	 */
	static String buildLoginUrl(String name, String password, ChatGroup3 group) {
		return AuthUrlHandler.buildAuthUrl(group.getAuthUrl(), group.getAuthUrlCharset(), name, password);
	}

	/**
	 * Adds the group's switches an admin works with to an admin's login reply.
	 */
	static XmlNode appendCommonFields(XmlNode reply, ChatGroup3 group) {
		// 0 only for security level 0.
		reply.setAttribute("iod", group.getSecurityLevel() == 0 ? "0" : "1");
		reply.setAttribute("eur", group.isAllowJoin() ? "1" : "0");
		reply.setAttribute("mcm", group.isModeratedChat() ? "1" : "0");
		reply.setAttribute("iam", group.isInvisibleAdmin() ? "1" : "0");
		return reply;
	}
}
