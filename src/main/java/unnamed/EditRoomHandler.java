/*
 * Edits an existing room for a logged-in, verified user. It reads every editable property from the
 * room, replaces each one whose request child is present, writes them all back, saves the room
 * through the monitor registry, and broadcasts a "ChangedRoom" node in two forms. The request is
 * echoed with a result of 0 (success), 1 (not verified) or 2 (room not found or any exception),
 * and the outcome is logged.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class EditRoomHandler extends AuthenticatedHandler
{
	private static final Logger log;
	/**
	 * Indexed directly by result, so result codes must stay between 0 and 2.
	 */
	private static String[] resultNames;
	public EditRoomHandler() {
		super();
	}
	
	@Override
	public final void handle(final SessionHandler sessionHandler, final Object message) {
		final ClientSession session = sessionHandler.getSession();
		final XmlNode loginNode = (XmlNode)message;
		BuddySession sessionPoller;
		if ((sessionPoller = this.authenticate(sessionHandler, message)) == null) {
			return;
		}
		if (!sessionPoller.isLoggedIn()) {
			ConnectionCloser.closeSession(session);
			return;
		}
		final ChatGroup3 server = sessionPoller.getServer();
		int result = 0;
		String roomid = "";
		// An unverified user skips the edit but still gets a reply with result 1.
		if (!sessionPoller.isVerified()) {
			result = 1;
		}
		else {
			try {
				roomid = loginNode.getChild("roomid").getText();
				final Room room;
				if ((room = server.findRoom(roomid)) == null) {
					result = 2;
				}
				else {
					String name = room.getName();
					String admins = room.getAdmins();
					String desc = room.getDesc();
					String pwd = room.getPassword();
					boolean member = room.isMemberOnly();
					int max = room.getMaxUsers();
					String speaker = room.getSpeakers();
					boolean passall = room.getPassAllMessage();
					// The schedule list comes from the room; when "roomOpen" is sent, it is
					// cleared and refilled before setRoomOpenInfos.
					final ArrayList schedules = room.getRoomOpenInfos();
					XmlNode messageFilter = room.getMusic().toMessage();
					XmlNode nicknameChecker = room.getVisualAvatarChatRoom().toParams();
					int status = room.getStatus();
					boolean enabled = room.isEnabled();
					String welcomeMessage = room.getWelcomeMessage();
					roomid = loginNode.getChild("roomid").getText();
					if (loginNode.getChild("name") != null) {
						name = loginNode.getChild("name").getText();
					}
					if (loginNode.getChild("owner") != null) {
						admins = loginNode.getChild("owner").getText();
					}
					if (loginNode.getChild("desc") != null) {
						desc = loginNode.getChild("desc").getText();
					}
					if (loginNode.getChild("max") != null) {
						// Integer.parseInt throws on a non-numeric "max" or "st"; the catch below
						// turns that into result 2 and logs the message.
						max = Integer.parseInt(loginNode.getChild("max").getText());
					}
					if (loginNode.getChild("pwd") != null) {
						pwd = loginNode.getChild("pwd").getText();
					}
					if (loginNode.getChild("member") != null) {
						// "member" must equal "true" exactly, while "passallmessage" is compared
						// ignoring case and "en" expects "1".
						member = loginNode.getChild("member").getText().equals("true");
					}
					if (loginNode.getChild("speaker") != null) {
						speaker = loginNode.getChild("speaker").getText();
					}
					if (loginNode.getChild("passallmessage") != null) {
						passall = loginNode.getChild("passallmessage").getText().equalsIgnoreCase("true");
					}
					if (loginNode.getChild("roomOpen") != null) {
						final XmlNode roomOpen = loginNode.getChild("roomOpen");
						schedules.clear();
						// checkSchedule looks at the new schedule before any child is copied; if
						// it throws, the result is 2.
						Room.checkSchedule(roomOpen);
						for (final XmlNode schedule : (List<XmlNode>) roomOpen.getChildren()) {
							schedules.add(schedule);
						}
					}
					// "m" and "vacr" are taken as whole XML nodes and passed to applyMessage and
					// updateFrom, not read as text.
					if (loginNode.getChild("m") != null) {
						messageFilter = loginNode.getChild("m");
					}
					if (loginNode.getChild("vacr") != null) {
						nicknameChecker = loginNode.getChild("vacr");
					}
					if (loginNode.getChild("en") != null) {
						enabled = loginNode.getChild("en").getText().equals("1");
					}
					if (loginNode.getChild("st") != null) {
						status = Integer.parseInt(loginNode.getChild("st").getText());
					}
					if (loginNode.getChild("wm") != null) {
						welcomeMessage = loginNode.getChild("wm").getText();
					}
					room.setName(name);
					room.setDesc(desc);
					room.setAdmins(admins);
					room.setMaxUsers(max);
					room.setMemberOnly(member);
					room.setPassword(pwd);
					room.setSpeakers(speaker);
					room.setPassAllMessage(passall);
					room.setRoomOpenInfos(schedules);
					room.getMusic().applyMessage(messageFilter);
					room.getVisualAvatarChatRoom().updateFrom(nicknameChecker);
					room.setStatus(status);
					room.setEnabled(enabled);
					room.setWelcomeMessage(welcomeMessage);
					// Disabling a room kicks its pending users before the save and the broadcast.
					if (!enabled) {
						room.kickPendingUsers();
					}
					server.getMonitorRegistry().saveRoom(room);
					// stateFour sessions get the room info built for stateFour, and every other
					// session type gets the stateOne form.
					final XmlNode mark_node = room.buildRoomInfo("ChangedRoom", ServerBootstrap.stateFour);
					server.roomBroadcaster.broadcastToType(mark_node, ServerBootstrap.stateFour);
					final XmlNode info_node = room.buildRoomInfo("ChangedRoom", ServerBootstrap.stateOne);
					server.roomBroadcaster.broadcastExceptType(info_node, ServerBootstrap.stateFour);
				}
			}
			catch (Exception ex) {
				result = 2;
				EditRoomHandler.log.error("error param info: " + ex.getMessage());
			}
		}
		final XmlNode resp = loginNode.clone();
		resp.setAttribute("result", new StringBuilder(String.valueOf(result)).toString());
		sessionPoller.getSender().send(resp);
		// When the user was not verified, roomid is still empty here, so the log line names no
		// room.
		server.logDebug(String.valueOf(sessionPoller.getName()) + "[ip:" + sessionPoller.getSender().getRemoteAddress().getHostAddress() + "] edit room " + roomid + " -- " + EditRoomHandler.resultNames[result]);
	}
	
	static {
		log = Logger.getLogger(EditRoomHandler.class);
		EditRoomHandler.resultNames = new String[] { "EDITROOM_SUCCESS", "EDITROOM_NOT_PERMISSION", "EDITROOM_ERROR" };
	}
}
