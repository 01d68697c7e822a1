/*
 * Replaces the group's robot message settings from a verified user's request and installs a new
 * RobotMessageSender as the group's listener. Under the group's lock it edits the "robot-message"
 * element of the server document and saves the file. The reply is an UpdateRobotMessage with
 * result 0 on every path that reaches it.
 */
package unnamed;

import com.alsara.core.util.XmlUtil;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.XmlDocuments;

public class RobotMessageUpdateHandler extends AuthenticatedHandler {
	private static final Logger logger = Logger.getLogger(RobotMessageUpdateHandler.class);

	private static final int RESULT_SUCCESS = 0;

	private static String[] resultMessages = new String[] { "UPDATE_ROBOT_MESSAGE_SUCCESS",
			"UPDATE_ROBOT_MESSAGE_FAILED" };

	public RobotMessageUpdateHandler() {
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
		
		if (!chatUser.isVerified()) {
			logger.warn("normal user can't update robot message list");
			return;
		}
		
		final ChatGroup3 group = chatUser.getServer();
		int resultCode = RESULT_SUCCESS; 
		
		XmlNode enableNode = msg.getChild("enable");
		boolean enable = enableNode.getText().equalsIgnoreCase("on");
		
		synchronized (group.getSyncLock()) {
			Element message_r = group.getDocument().getRootElement().getChild("robot-message");
			// Disabling changes the attribute and the flag only when the robot is currently on,
			// but the file is saved either way.
			if (!enable) {
				if (group.isRobotEnabled()) {
					message_r.setAttribute("enable", "Off");
					group.setRobotEnabled(false);
				}
				
				XmlDocuments.write(group.getDocument(), group.getServerXmlPath());
			} else {
				// A non-numeric interval ends this block early. By then the enabled flag and the
				// enable and activerooms attributes are already set, but the old messages, the
				// listener and the file stay as they were.
				try {
					/** enable it. * */
					group.setRobotEnabled(true);
					message_r.setAttribute("enable", "On");
					/** update the activeRooms setting. * */
					final String activeRooms = msg.getChild("activerooms").getText();
					message_r.setAttribute("activerooms", activeRooms);
					
					/** update the interval setting. * */
					int interval = Integer.parseInt(msg.getChild("interval").getText());
					// Intervals below 1 are raised to 1, so "0" or "-5" become 1 second.
					if (interval < 1)
						interval = 1;
					message_r.setAttribute("interval", "" + interval);
					
					// Only children whose id is "message" become messages, kept in request order.
					// Each text goes to the sender, and each node is also copied into the
					// document.
					final List messagesNodes = msg.getChildren();
					/** remove old. * */
					message_r.removeChildren("message");
					/** create the new messages list. * */
					final Vector messages = new Vector();
					for (Iterator it = messagesNodes.iterator(); it.hasNext();) {
						XmlNode node;
						if (!(node = (XmlNode) it.next()).getId().equals("message"))
							continue;
						messages.add(node.getText());
						message_r.addContent(XmlUtil.toElement(node));
					}
					// The previous listener is replaced, so rotation restarts from the first
					// message.
					group.setListener(new RobotMessageSender(group, interval, activeRooms, messages));
					XmlDocuments.write(group.getDocument(), group.getServerXmlPath());
				} catch (NumberFormatException e) {
					/** an invalid interval is ignored. * */
				}
			}
		}

		XmlNode resultMsg = new XmlNode("UpdateRobotMessage");
		resultMsg.setAttribute("result", String.valueOf(resultCode));
		chatUser.getSender().send(resultMsg);
		group.logDebug(chatUser.getName() + "[ip:" + chatUser.getSender().getRemoteAddress().getHostAddress() + "] " +
				"update robot message -- " + resultMessages[resultCode]);
	}
}
