/*
 * Updates the group's logo link and image source from the optional "llurl" and "lsrc" attributes.
 * An absent attribute keeps the current value. The reply echoes the request with a result of 0 or
 * 1. The new values go into the group's XML document first, which is saved under the sync lock,
 * and the in-memory logo fields change only when that save succeeds.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;

/**
 * 編輯C-Gateway桌面檔案途徑及名稱
 * 
 */
public class EditLogoSettingHandler extends AuthenticatedHandler {

	
	private static final Logger logger = Logger.getLogger(EditLogoSettingHandler.class);
	
	/**
	 * Indexed by result: 0 means the write succeeded, 1 means it failed.
	 */
	private static String[] resultKeys = new String[] {
		"EDIT_LOGO_SETTING_SUCCESS",
		"EDIT_LOGO_SETTING_ERROR"
	};

	@Override
	public final void handle(SessionHandler sessionHandler, Object message) {

		
		ClientSession session = sessionHandler.getSession();		
		XmlNode xmlNode = (XmlNode) message;
		BuddySession buddySession = authenticate(sessionHandler, message);
		
		// check whether the user is authenticated
		if (buddySession == null) {
			return;
		}
		
		if (!buddySession.isLoggedIn()) {
			ConnectionCloser.closeSession(session);
			return;
		}

		ChatGroup3 cg = buddySession.getServer();	
		String name = buddySession.getName();
		
		// check user permission
		if (buddySession.isVerified() == false) {
			
			logger.warn("Edit logo setting, no permission - " + name);
			return;
		}
		
		int result = 0;
		String newLink = cg.getLogoLink();
		String newTitle = cg.getLogoSrc();
		
		if (xmlNode.getAttribute("llurl") != null) {
			newLink = xmlNode.getAttribute("llurl").getValue();
		}
		
		if (xmlNode.getAttribute("lsrc") != null) {
			newTitle = xmlNode.getAttribute("lsrc").getValue();
		}
		
		// guard the file modification
		synchronized(cg.getSyncLock()) {
			Element root = cg.getDocument().getRootElement();
			Element logo = root.getChild("logo");

			// modify the dom
			logo.getAttribute("href").setValue(newLink);
			logo.getAttribute("src").setValue(newTitle);
			
			if (XmlDocuments.write(cg.getDocument(), cg.getServerXmlPath())) {
				cg.setLogoLink(newLink);
				cg.setLogoSrc(newTitle);
				result = 0;
			}
			else {
				// After a failed write, the DOM attributes are restored from the unchanged
				// in-memory fields, so the document and the fields agree again.
				logo.getAttribute("href").setValue(cg.getLogoLink());
				logo.getAttribute("src").setValue(cg.getLogoSrc());
				result = 1;
			}
		}
		
		XmlNode resNode = xmlNode.clone();
		resNode.setAttribute("result", result + "");
		buddySession.getSender().send(resNode);		
				
		cg.logDebug(	buddySession.getName() + 
						"[ip:" + buddySession.getSender().getRemoteAddress().getHostAddress() + "]" +
						" edit logo setting -- " + resultKeys[result]);
	}
}
