/*
 * Manages administrator accounts, stored as user elements under host/super-admin in the server
 * configuration document and mirrored by the in-memory ServerSettings2 user set. Each method that
 * changes accounts edits the XML tree, writes the whole document to the server config path, and
 * updates ServerSettings2 only after that write succeeds. When the write fails, addAdmin and
 * changeAdminPassword put the tree back as it was. Every method returns 1, 2 or 3, and that code
 * indexes the matching message array below.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;
import com.alsara.jchat.ServerBootstrap;

/**
 * 系统管理员账号管理
 */
public final class PasswordHasher {

	/**
	 * Index 0 is never selected, because the returned codes start at 1; for example, login
	 * returning 2 selects LOGIN_PASSWORD_ERROR.
	 */
	public static final String[] LOGIN_MESSAGES = { "", "LOGIN_SUCCESS",
			"LOGIN_PASSWORD_ERROR", "LOGIN_ERROR" };

	public static final String[] ADD_ADMIN_MESSAGES = { "", "ADD_ADMIN_SUCCESS",
			"ADD_ADMIN_ALREADY_EXIST", "ADD_ADMIN_ERROR" };

	public static final String[] CHANGE_PASSWORD_MESSAGES = { "",
			"CHANGE_ADMIN_PASSWORD_SUCCESS",
			"CHANGE_ADMIN_PASSWORD_ADMIN_NOT_EXIST",
			"CHANGE_ADMIN_PASSWORD_ERROR" };

	public static final String[] DELETE_ADMIN_MESSAGES = { "",
			"DELETE_ADMIN_SUCCESS", "DELETE_ADMIN_NOT_EXIST",
			"DELETE_ADMIN_ERROR" };

	/**
	 * 登录验证
	 * 
	 * @param name
	 * @param password
	 * @return 返回码(1:成功,2:密码错误, 3:失败,无该用户)
	 */
	public static int login(String name, String password) {
		// Code 3 stays when the name is unknown, and also when hasUser accepts the name but
		// getUser yields null.
		int code = 3;
		if (ServerSettings2.hasUser(name)) {
			ParamMatcher matcher = ServerSettings2
					.getUser(name);
			if (matcher != null) {
				if (matcher.matches(password)) {
					code = 1;
				} else {
					code = 2;
				}
			}
		}
		return code;
	}

	/**
	 * 添加系统管理员用户
	 * 
	 * @param name
	 *            用户名
	 * @param password
	 *            用户密码
	 * @return 返回码(1:成功,2:已经存在, 3:失败)
	 */
	public static int addAdmin(String name, String password) {
		int code = 3;
		// 检查密码是否有输入
		if (password.equals("")) {
			code = 3;
		} else {
			// An existing name gives code 2, and the document is left untouched.
			if (ServerSettings2.getUser(name) != null) {
				code = 2;
			} else {
				Element root = ServerBootstrap.configDocument.getRootElement();
				Element host = root.getChild("host");
				Element superAdmin = host.getChild("super-admin");

				Element userElement = new Element("user");
				userElement.setAttribute("name", name);
				// The same lowercased digest string goes into the passwd attribute and into the
				// in-memory matcher, with the md5 flag set to On in both.
				String md5Password = ServerBootstrap.md5Digest.encrypt(password)
						.toLowerCase();
				userElement.setAttribute("passwd", md5Password);
				userElement.setAttribute("md5", "On");
				superAdmin.addContent(userElement);
				// ServerSettings2 learns of the user only after the file is written, so memory
				// never holds an account the saved file lacks.
				if (XmlDocuments.write(ServerBootstrap.configDocument,
						ServerBootstrap.serverConfigPath)) {
					ParamMatcher matcher = new ParamMatcher(name, md5Password,
							true);
					ServerSettings2.addUser(matcher);

					code = 1;
				} else {
					// Taking the new element back out keeps the in-memory document equal to what
					// is on disk.
					superAdmin.removeContent(userElement);
					code = 3;
				}
			}
		}
		return code;
	}

	/**
	 * 修改系统管理员用户密码
	 * 
	 * @param name
	 *            用户名
	 * @param password
	 *            用户密码
	 * @return 返回码(1:成功,2:用户不存在, 3:失败)
	 */
	@SuppressWarnings("unchecked")
	public static int changeAdminPassword(String name, String password) {
		int code = 3;
		ParamMatcher matcher = ServerSettings2.getUser(name);
		// 检查密码是否有输入
		if (password.equals("")) {
			code = 3;
		} else {
			if (matcher != null) {
				// backup
				String oldPassword = matcher.getValue();
				boolean oldPasswordMd5 = matcher.isMd5();

				Element root = ServerBootstrap.configDocument.getRootElement();
				Element host = root.getChild("host");
				Element superAdmin = host.getChild("super-admin");
				List children = superAdmin.getChildren();
				for (Iterator iter = children.iterator(); iter.hasNext();) {
					Element element = (Element) iter.next();
					String u = element.getAttribute("name").getValue();
					// Names match case-insensitively, and only the first match is changed. If no
					// element matches, the code stays 3 even though the user exists in
					// ServerSettings2.
					if (u.equalsIgnoreCase(name)) {
						String md5Password = ServerBootstrap.md5Digest
								.encrypt(password).toLowerCase();
						element.setAttribute("passwd", md5Password);
						element.setAttribute("md5", "On");
						if (XmlDocuments.write(ServerBootstrap.configDocument,
								ServerBootstrap.serverConfigPath)) {
							// The cached matcher is updated only after a successful write, so
							// login keeps using the old password on failure.
							matcher.setValue(md5Password);
							matcher.setMd5(true);
							code = 1;
						} else {
							// recover
							element.setAttribute("passwd", oldPassword);
							// The flag is written back as On or Off, mirroring the saved boolean.
							element.setAttribute("md5", oldPasswordMd5 ? "On"
									: "Off");
							code = 3;
						}
						break;
					}
				}
			} else {
				code = 2;
			}
		}
		return code;
	}

	/**
	 * 删除系统管理员用户
	 * 
	 * @param name
	 *            用户名
	 * @param currentUser
	 *            当前用户名,不能删除自己
	 * @return 返回码(1:成功,2:用户不存在, 3:失败)
	 */
	@SuppressWarnings("unchecked")
	public static int deleteAdmin(String name, String currentUser) {
		int code = 3;
		if (ServerSettings2.getUser(name) == null) {
			code = 2;
		} else {
			// An administrator cannot delete their own account; "Root" and "root" count as the
			// same name here.
			if (name.equalsIgnoreCase(currentUser)) {
				code = 3;
			} else {
				Element root = ServerBootstrap.configDocument.getRootElement();
				Element host = root.getChild("host");
				Element superAdmin = host.getChild("super-admin");
				List children = superAdmin.getChildren();
				for (Iterator iter = children.iterator(); iter.hasNext();) {
					Element element = (Element) iter.next();
					String u = element.getAttribute("name").getValue();
					if (u.equalsIgnoreCase(name)) {
						// If removeContent reports false, nothing is written and the code is 3.
						if (superAdmin.removeContent(element)) {
							if (XmlDocuments.write(
									ServerBootstrap.configDocument,
									ServerBootstrap.serverConfigPath)) {
								// After a successful write, the user is dropped from
								// ServerSettings2 first, and then any live session for that user
								// is ended through the session's own name.
								ServerSettings2.removeUser(name);

								// 如果已登录,则顺便踢掉 (sessions are keyed by SID, so look up by user)
								SessionInfo info = ServerContext
										.getSessionManager().findSessionByUser(name);
								if (info != null) {
									ServerContext.getSessionManager().removeSession(
											info.getName());
								}
								code = 1;
							} else {
								code = 3;
							}
						} else {
							code = 3;
						}
						break;
					}
				}
			}
		}
		return code;
	}

	/**
	 * 将用户列表追加到节点,返回该节点
	 * 
	 * @param x
	 */
	public static XmlNode appendUsers(XmlNode x) {
		// Each registered user becomes a "u" child whose id attribute is the user name, appended
		// in array order to the node passed in, which is also returned.
		ParamMatcher[] matchers = ServerSettings2.getUsers();
		for (ParamMatcher paramMatcher : matchers) {
			XmlNode user = new XmlNode("u");
			user.setAttribute("id", paramMatcher.getName());
			x.addChild(user);
		}
		return x;
	}

}
