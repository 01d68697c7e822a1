/*
 * Turns the moderated chat module on or off for a logged-in, verified user's group, but only when
 * the license config includes that module. The reply echoes the request with a result of 0, 1 or
 * 2, and the same value indexes resultKeys for the debug log. The XML document is changed and
 * saved under the group's sync lock. The in-memory flag is updated only after a successful write.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;

/**
 * 編輯即時聊天的管理員模式
 * 
 */
public class EditModeratedChatHandler extends AuthenticatedHandler {
	
	private static final Logger logger = Logger.getLogger(EditModeratedChatHandler.class);
	
	private static int SUCCESS = 0;
	private static int ERROR = 1;
	private static int NOT_ACTIVE_MODULE = 2;
	
	private static String[] resultKeys = new String[] {
		"EDIT_MODERATED_CHAT_SUCCESS",
		"EDIT_MODERATED_CHAT_ERROR",
		"EDIT_MODERATED_CHAT_NOT_ACTIVE_MODULE"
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
			
			logger.warn("edit moderator chat module, no permission - " + name);
			return;
		}
		
		int result = SUCCESS;		
		try {
			LicenseFileWriter gateway = cg.getGateway();
			if (gateway.getConfig().hasModeratedChat()) {
				
				// Any value other than "1" means disable.
				boolean enable = xmlNode.getAttribute("e").getValue().equals("1");//e: "1" enables
				// If the request matches the current state, nothing is written and the reply is
				// still SUCCESS.
				if (cg.isModeratedChat() != enable) {
					// guard the file modification
					synchronized(cg.getSyncLock()) {
						// modify the XML
						Element root = cg.getDocument().getRootElement();
						Element modules =root.getChild("Modules");
						Element moderatedChat = modules.getChild("moderated-chat");
						moderatedChat.setAttribute("enable", enable ? "On" : "Off");
						
						// write the document to disk
						if (XmlDocuments.write(cg.getDocument(), cg.getServerXmlPath())) {
							cg.setModeratedChat(enable);
							result = SUCCESS;
						}
						else {
							// Reverts the DOM to the unchanged in-memory flag so the two agree
							// again.
							moderatedChat.setAttribute("enable", cg.isModeratedChat() ? "On" : "Off");
							result = ERROR;
						}
					}
				}
				
			} 
			else {
				result = NOT_ACTIVE_MODULE;
			}
		} catch (Exception e) {
			// Any exception, for example from a missing element or attribute, is reported as
			// ERROR.
			result = ERROR;			
		}
		
		XmlNode resNode = xmlNode.clone();
		resNode.setAttribute("result", result + "");
		buddySession.getSender().send(resNode);
		
		cg.logDebug(buddySession.getName() + 
						"[ip:" + buddySession.getSender().getRemoteAddress().getHostAddress() + "]" +
						" edit moderated chat module -- " + resultKeys[result]);
	}

}
