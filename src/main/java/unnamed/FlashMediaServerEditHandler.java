/*
 * Updates the flash media server URI for a logged-in, verified user and replies by echoing the
 * request with a result attribute added. The module counts as active when either the flash media
 * server option or the audio/video option is on in the gateway config. Under the group's lock, the
 * new URI is set in the XML document and the file is saved before the in-memory value changes. A
 * failed save restores the attribute from the in-memory URI, which has not changed yet.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;

/**
 * To process the flash media server edition request.
 * </p>
 * 
 */
public class FlashMediaServerEditHandler extends AuthenticatedHandler {
	private static final Logger logger = Logger.getLogger(FlashMediaServerEditHandler.class);

	private static int RESULT_SUCCESS = 0;

	private static int RESULT_ERROR = 1;

	private static int RESULT_NOT_ACTIVE = 2;

	/**
	 * Indexed by the RESULT_ codes 0, 1 and 2, in that order.
	 */
	private static String[] resultMessages = new String[] { "EDIT_FLASH_MEDIA_SERVER_SUCCESS",
			"EDIT_FLASH_MEDIA_SERVER_ERROR", "EDIT_FLASH_MEDIA_SERVER_NOT_ACTIVE_MODULE" };

	public FlashMediaServerEditHandler() {
		super();
	}

	@Override
	public final void handle(SessionHandler session, Object message) {
		ClientSession clientSession = session.getSession();

		final XmlNode msg = (XmlNode) message;
		BuddySession chatUser = authenticate(session, message);

		if (chatUser == null) {
			return;
		}

		if (!chatUser.isLoggedIn()) {
			ConnectionCloser.closeSession(clientSession);
			return;
		}

		final ChatGroup3 group = chatUser.getServer();
		final String userName = chatUser.getName();

		if (!chatUser.isVerified()) {
			logger.warn("edit flash media server uri, no permission - " + userName);
			return;
		}

		int resultCode = RESULT_SUCCESS;
		try {
			/** check that the module is active in the config. * */
			if (!group.getGateway().getConfig().isFlashMediaServerEnabled()
					&& !group.getGateway().getConfig().isAudioVideoEnabled()) {
				resultCode = RESULT_NOT_ACTIVE;
			} else {
				String targetURI = msg.getChild("uri").getText().trim();
				// A trimmed URI equal to the current one skips the write and still reports
				// success.
				if (!group.getMediaServerUri().equals(targetURI)) {
					synchronized (group.getSyncLock()) {
						Element flash_media_server_module = group.getDocument().getRootElement().getChild("Modules")
								.getChild("flash-media-server");
						/** update the targetURI attribute. * */
						flash_media_server_module.setAttribute("targetURI", targetURI);
						/** do it firstly to update the file. * */
						if (XmlDocuments.write(group.getDocument(), group.getServerXmlPath())) {
							/** save successfully, modify the memory value. * */
							group.setMediaServerUri(targetURI);
						} else {
							/** restore the attribute. * */
							flash_media_server_module.setAttribute("targetURI", group.getMediaServerUri());
							/** report the error. * */
							resultCode = RESULT_ERROR;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception, such as a missing "uri" child or module element, becomes RESULT_ERROR
			// instead of propagating, and the reply is still sent.
			resultCode = RESULT_ERROR;
		}

		XmlNode msgClone = msg.clone();
		msgClone.setAttribute("result", String.valueOf(resultCode));
		chatUser.getSender().send(msgClone);
		group.logDebug(chatUser.getName() + "[ip:" + chatUser.getSender().getRemoteAddress().getHostAddress()
				+ "] edit flash media server uri -- " + resultMessages[resultCode]);
	}
}
