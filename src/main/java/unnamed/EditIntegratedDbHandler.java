/*
 * Lets a logged-in, verified user switch the group's user authentication source by a numeric
 * "mode" attribute. The reply echoes the request with a result of 0 for success or 1 for error.
 * Modes 1, 2, 3 and 5 succeed when the matching part of a new DatabaseAuth reads its config, and
 * success installs that DatabaseAuth as the group's userChannel. Mode 4 stores an authentication
 * URL and charset taken from the first child node. Any other value becomes mode 0 and succeeds. On
 * success the mode is written into the group's XML document and saved under the group's sync lock.
 */
package unnamed;

import java.nio.charset.Charset;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;
import com.alsara.jchat.ServerBootstrap;

/**
 * 編輯管理整合的資料庫 
 *
 */
public class EditIntegratedDbHandler extends AuthenticatedHandler {
	
	private static final Logger logger = Logger.getLogger(EditIntegratedDbHandler.class);
	
	/**
	 * Indexed by result in the debug log, so result must stay 0 or 1.
	 */
	private static String[] resultKeys = new String[] {
		"EDIT_IDB_SUCCESS",
		"EDIT_IDB_ERROR"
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
			logger.warn("Edit integrated database , no permission - " + name);
			return;
		}
		
		int result, mode = 0;
		try {
			// A missing or non-numeric mode falls back to 0, which the final else branch accepts
			// as success.
			mode = Integer.parseInt(xmlNode.getAttribute("mode").getValue());
		} catch(Exception e) {
			mode = 0;
		}
		
		result = 1;
		// 設置用戶登入驗證通道
		DatabaseAuth dbstore = new DatabaseAuth(cg);
		
		if (mode == 1) {
			if (dbstore.encoder.readConfig()) {
				cg.userChannel = dbstore;
				result = 0; 
			}
		}
		else if (mode == 2) {
			if (dbstore.database.readConfig()) {
				cg.userChannel = dbstore;
				result = 0;
			}
		}		
		else if (mode == 3) {
			if (dbstore.roomHandler.readConfig()) {
				cg.userChannel = dbstore;
				result = 0;
			}
		}		
		else if (mode == 5) {
			if (dbstore.userHandler.readConfig()) {
				cg.userChannel = dbstore;
				result = 0;
			}
		}		
		else if (mode == 4) {
			String charSet = "UTF-8";
			try {
				XmlNode urlNode = (XmlNode) xmlNode.getChildren().get(0);		
				if (urlNode.getAttribute("charset") != null) {
					charSet= urlNode.getAttribute("charset").getValue();
				} else {
					// A missing charset defaults to UTF-8 and is also set on the incoming node
					// itself.
					urlNode.setAttribute("charset", charSet);
				}
				
				String authURL = urlNode.getText().trim();
				// A blank URL leaves result at 1 without raising any exception.
				if (authURL.length() > 0) {

					// This line only validates the charset name: an unknown or illegal name
					// throws, so result becomes 1 before anything is stored.
					Charset.forName(charSet);						
					cg.setAuthUrl(urlNode.getText());
					cg.setAuthUrlCharset(charSet);
					result = 0;
				}
			}
			catch(Exception e) {
				result = 1;				
			}	
		}
		else {
			mode = 0;
			result = 0;
		}

		if (result == 0) {

			synchronized(cg.getSyncLock()) {
				
				cg.setSecurityLevel(mode);
				Document xmlDom = cg.getDocument();
				Element db = xmlDom.getRootElement().getChild("integrated-other-database");
				// The saved text is the protocolNames entry under the mode's string key, so mode 4
				// looks up the key "4".
				db.setText(ServerBootstrap.protocolNames.get(String.valueOf(mode)).toString());
				
				if (mode == 4) {
 
					String charset = cg.getAuthUrlCharset();
					Element authUrl = xmlDom.getRootElement().getChild("auth-url");
					authUrl.setAttribute("charset", charset);
					authUrl.setText(cg.getAuthUrl());
				}
			
				XmlDocuments.write(xmlDom, cg.getServerXmlPath());			
			}//end sync
		}
		
		XmlNode resNode = xmlNode.clone();
		resNode.setAttribute("result", result+"");
		
		buddySession.getSender().send(resNode);
		
		
		cg.logDebug(buddySession.getName()
						+"[ip:" + buddySession.getSender().getRemoteAddress().getHostAddress() + "]" 
						+ " edit integrated database mode -- " 
						+ ServerBootstrap.protocolNames.get(String.valueOf(mode)).toString() + " -- "
						+ resultKeys[result]);
	}

}
