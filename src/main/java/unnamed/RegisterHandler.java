/*
 * Handles self-registration, but only for groups whose security level is 0. It reads the user,
 * passwd and email attributes, trims them, and answers with a new Register node whose result
 * indexes resultKeys. The checks run in a fixed order: an existing upper-cased name gives 4, an
 * invalid name 1, an invalid password 2 and an over-long email 3. Only then is the admins register
 * call made. Result 6 means joining is closed. If an attribute is missing, or the group is not at
 * level 0, the handler returns without sending any reply.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/**
 * 用來處理用戶端的註冊訊息 <code>&lt;Register user="" passwd="" email="" /&gt;</code>
 *
 */
public class RegisterHandler extends AuthenticatedHandler {
	
	private static Logger logger = Logger.getLogger(RegisterHandler.class);
	
	/**
	 * The result codes index this array, from 0 for success to 6 for registration not permitted,
	 * so the order must match the codes.
	 */
	private static String[] resultKeys = new String[] {
	        "REGISTER_SUCCESS", "REGISTER_ERROR_USERID", "REGISTER_ERROR_PASSWD",
	        "REGISTER_ERROR_EMAIL", "REGISTER_ERROR_EXIST", "REGISTER_ERROR",
	        "REGISTER_NOT_PERMISSION"

	};

	@Override
	public final void handle(SessionHandler sessionHandler, Object message) {
		
		XmlNode xmlNode = (XmlNode) message;
		String user, passwd, email;
				
		BuddySession buddySession = authenticate(sessionHandler, message);
		if (buddySession == null) {
			return;
		}
		
		ChatGroup3 cg = buddySession.getServer();			
		
		// only for static user list users
		//
		if (cg.getSecurityLevel() != 0) {
			logger.warn("error register message , already integrated db");
			return;
		}//end if
		
		
		try {
			
			user = xmlNode.getAttribute("user").getValue();
			passwd = xmlNode.getAttribute("passwd").getValue();
			email = xmlNode.getAttribute("email").getValue();
			
			user = user.trim();
			passwd = passwd.trim();
			email = email.trim();		
			
		} catch (Exception e) {
			logger.error("error register info: " + e);
			return;
		}
		
		int result;
		
		if (cg.isAllowJoin()) {
			// The membership lookup uses the upper-cased user name.
			if (cg.getMonitorRegistry().isMember(user.toUpperCase())) {
				//   是否存在原用戶名稱
				result = 4;				
			
			} else if (!isValidInput(user, cg.getMaxNameLength())) {
				//  新用戶名稱是否有效
				result = 1;
			
			} else if (!isValidInput(passwd, cg.getMaxKeyLength())) {
				//   密碼是否有效
				result = 2;
			
			} else if (email.length() > cg.getMaxTextLength()) {
				//   E-mail是否太長
				result = 3;
			
			} else {
				result = cg.admins.register(user, passwd, email);
			}

		} else {
			//未開放自行註冊
			result = 6;			
		}
		
		XmlNode nodeCheck = new XmlNode("Register");
		nodeCheck.setAttribute("result", result + "");
		buddySession.getSender().send(nodeCheck);

		cg.logInfo("register user :" + user + " - "
				+ resultKeys[result]);
		
	}

	/**
	 * Rejects null, empty or blank input, input longer than maxLength, and any "..", "/" or "\\";
	 * for example "a/b" fails. The last test catches a non-breaking space, which URL-encodes in
	 * UTF-8 to %C2%A0.
	 */
	private static boolean isValidInput(String input, int maxLength) {
		if (input == null) {
			return false;
		}
		try {
			if (input.length() == 0) {
				return false;
			}
			if (input.trim().length() == 0) {
				return false;
			}
			if (input.length() > maxLength) {
				return false;
			}
			if (input.indexOf("..") >= 0) {
				return false;
			}
			if (input.indexOf("/") >= 0) {
				return false;
			}
			if (input.indexOf("\\") >= 0) {
				return false;
			}
			// reject non-breaking spaces
			String encoded = URLEncoder.encode(input, "UTF-8");
			if (encoded.indexOf("%C2%A0") < 0) {
				return true;
			}
			return false;
		} catch (UnsupportedEncodingException e) {
			return false;
		}
	}

}
