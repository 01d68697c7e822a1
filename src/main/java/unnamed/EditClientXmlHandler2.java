/*
 * Lets a verified, logged-in user replace the client settings. The request node plus the FCClient
 * template are built into client XML, merged with the settings the loader reads, and reloaded. The
 * request is echoed with r=0 on success or r=1 otherwise, and the outcome is logged with the
 * sender's IP.
 */
package unnamed;

import org.apache.log4j.Logger;

public class EditClientXmlHandler2 extends AuthenticatedHandler {

	private static final Logger log = Logger.getLogger(
			EditClientXmlHandler2.class);

	private static String[] resultMessages = new String[]{
			"EDIT_CLIENT_XML_SUCCESS",						//0
			"EDIT_CLIENT_XML_ERROR"};								//1

	/**
	 * Creates a new instance of EditClientXmlHandler2
	 */
	public EditClientXmlHandler2() {

	}

	@Override
	public final void handle(SessionHandler handler, Object message) {
		ClientSession session = handler.getSession();
		XmlNode nodeRoot = (XmlNode) message;

		BuddySession buddySession = authenticate(handler, message);
		if (buddySession == null)
			return;

		if (!buddySession.isLoggedIn()) {
			ConnectionCloser.closeSession(session);
			return;
		}

		ChatGroup3 server = buddySession.getServer();
		String username = buddySession.getName();

		if (!buddySession.isVerified()) {
			log.warn("edit client xml, no permission - " + username);
			return;
		} else {
			// Starts as failure. Only a true return from loadFromFile sets 0, and any exception
			// along the way resets it to 1.
			int resultCode = 1;

			try {
				XmlNode clientXml = nodeRoot.clone();
				clientXml.addChild(server.getClientXmlLoader().getXml("FCClient"));
				XmlNode extXml = server.getClientXmlLoader().buildClientXml(clientXml);

				// Reading, merging and loading run under the server's sync lock, so no other
				// holder of that lock can see or change the settings between those steps.
				synchronized (server.getSyncLock()) {
					XmlNode serverXml = server.getClientXmlLoader().readSettings();
					serverXml = server.getClientXmlLoader().mergeXml(extXml, serverXml);

					boolean redirected = server.getClientXmlLoader().loadFromFile(serverXml);

					if (redirected) {
						server.getClientXmlLoader().setPendingSave(false);
						resultCode = 0;

					}

				}

			} catch (Exception ex) {
				resultCode = 1;
			}

			XmlNode responseRoot = nodeRoot.clone();
			responseRoot.setAttribute("r", resultCode + "");

			buddySession.getSender().send(responseRoot);
			server.logDebug(buddySession.getName() + "[ip:" + buddySession.getSender().getRemoteAddress().getHostAddress() + "] edit client xml  -- " + resultMessages[resultCode]);
		}
	}
}
