/*
 * Handles a request to create a group, but only when the server's configured mode equals 3. It
 * checks the caller's address and a session id, then builds a UserInfo from optional flag
 * children. It then generates a random ten-character password, asks the bot manager to add the
 * group, and replies with a clone of the request carrying the result. When addGroup returns 1, the
 * reply also carries the plain password, and an admin user holding the digest of that password is
 * added under Users/admin in the group's server XML, which is then written back. After sending,
 * the session is touched and the connection closes once flushed.
 */
package unnamed;

import java.security.SecureRandom;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.jchat.ServerBootstrap;

/**
 * Adds a group and creates its admin account.
 */
public class AddGroupHandler implements CommandHandler {
	
	private static final Logger log = Logger.getLogger(AddGroupHandler.class);

	public final void handle(SessionHandler handler, Object message) {
		// Any other mode makes the handler return silently, with no reply sent.
		boolean isWebMode = (ServerBootstrap.getCurrentServer().getConfig().getMode() == 3);
		if (!isWebMode) {
			return;
		}
		
		ClientSession s = handler.getSession();
		// A disallowed address ends the session before any part of the request is read.
		if (!IpAccessChecker.isAddressAllowed(s)) {
			SessionKiller.kill(s,SessionKiller.ACCESS_DENIED_MODE);
			return;
		}
		UserInfo userInfo = new UserInfo();
		
		XmlNode req = (XmlNode) message;

		// The sid and g children are read without null checks, so both must be present in the
		// request.
		String sid = req.getChild("sid").getText();
		SessionInfo sessionInfo = ServerContext.getSessionManager().findSession(sid);
		if (sessionInfo == null) {
			SessionKiller.kill(s,SessionKiller.SESSION_ID_ERROR_MODE);
			return;
		}
		String gpname = req.getChild("g").getText().trim();
		// The version defaults to ServerSettings2.currentVersion and is replaced only by a
		// non-empty v child; the chosen value is echoed back as the v attribute.
		String vi = ServerSettings2.currentVersion;
		if (req.getChild("v") != null) {
			String tempVi = req.getChild("v").getText();
			if (tempVi.length() > 0) {
				vi = tempVi;
			}
		}
		if (req.getChild("l") != null) {
			try {
				// A non-numeric l value is swallowed, so setGender is simply not called.
				int level = Integer.parseInt(req.getChild("l").getText());
				userInfo.setGender(level);
			} catch (Exception  e) {
				
			}
		}
		if (req.getChild("bl") != null) {
			// Each flag child from here on counts as true only when its text is exactly "1"; any
			// other text sets false, and an absent child leaves its setter uncalled.
			boolean ban = req.getChild("bl").getText().equals("1");
			userInfo.setMuted(ban);
		}
		if (req.getChild("cn") != null) {
			boolean cn = req.getChild("cn").getText().equals("1");
			userInfo.setBanned(cn);
		}
		if (req.getChild("em") != null) {
			boolean em = req.getChild("em").getText().equals("1");
			userInfo.setHidden(em);
		}
		if (req.getChild("ec") != null) {
			boolean ec = req.getChild("ec").getText().equals("1");
			userInfo.setAdmin(ec);
		}
		if (req.getChild("av") != null) {
			boolean av = req.getChild("av").getText().equals("1");
			userInfo.setLocked(av);
		}
		if (req.getChild("ia") != null) {
			boolean ia = req.getChild("ia").getText().equals("1");
			userInfo.setRecording(ia);
		}
		if (req.getChild("mc") != null) {
			boolean mc = req.getChild("mc").getText().equals("1");
			userInfo.setModerator(mc);
		}
		if (req.getChild("t") != null) {
			boolean t = req.getChild("t").getText().equals("1");
			userInfo.setGuest(t);
		}
		if (req.getChild("wb") != null) {
			boolean wb = req.getChild("wb").getText().equals("1");
			userInfo.setVisible(wb);
		}
		if (req.getChild("vac") != null) {
			boolean vac = req.getChild("vac").getText().equals("1");
			userInfo.setVip(vac);
		}
		if (req.getChild("rc") != null) {
			boolean rc = req.getChild("rc").getText().equals("1");
			userInfo.setActive(rc);
		}
		// The level defaults to 1 and falls back to 1 when rcl is not an integer; for example,
		// rcl="x" gives level 1.
		int rcl = 1;
		if (req.getChild("rcl") != null) {
			try {
				rcl = Integer.parseInt(req.getChild("rcl").getText());
			} catch (Exception e) {
				rcl = 1;
			}
		}
		userInfo.setLevel(rcl);
		
		// random password for super admin
		SecureRandom r = new SecureRandom();
		// The random long is digested and the first ten characters of the digest become the admin
		// password. The plain value goes to addGroup and to the reply, while only its digest is
		// stored in the XML.
		long rd = Math.abs(r.nextLong());
		String pass = ServerBootstrap.md5Digest.encrypt(String.valueOf(rd)).substring(0,10);
		
		// create group now
		int result = ServerContext.getBotManager().addGroup(vi, gpname, pass, userInfo);
		
		// write log now
		try {
			// Any exception while building the log line, such as a result with no matching
			// message, is swallowed so the reply is still sent.
			StringBuffer sb = new StringBuffer();
			sb.append(sessionInfo.getTag());
			sb.append("[").append(s.getRemoteAddress().getHostAddress()).append("]");
			sb.append(" add group -- ");
			sb.append(gpname);
			sb.append(" -- ");
			sb.append(GroupManager.addGroupMessages[result]);
			ServerContext.getLogger().debug(sb.toString());
		} catch (Exception e) {
			
		}
		
		XmlNode m = req.clone();
		m.setAttribute("v", vi);
		m.setAttribute("result", String.valueOf(result));
		if (result == 1) {
			m.setAttribute("password", pass);
			// create super admin account
			Document doc = GroupManager.getServerXml(gpname);
			// Users and its admin child must exist in the group's server XML; the new user element
			// goes under admin, with md5 set to On.
			Element users = doc.getRootElement().getChild("Users");
			Element admin = users.getChild("admin");
			Element n = new Element("user");
			n.setAttribute("name", "admin");
			n.setAttribute("passwd", ServerBootstrap.md5Digest.encrypt(pass));
			n.setAttribute("md5", "On");
			admin.addContent(n);
			ServerContext.getBotManager().writeServerXml(gpname, doc);
		}
		s.send(m);

		// Every path reaching this point touches the session and closes after flush, whatever the
		// result.
		sessionInfo.touch();
		s.closeAfterFlush();
	}
}
