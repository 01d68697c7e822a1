/*
 * Broadcasts a fixed list of robot messages to chat rooms, sending at most one message per
 * interval and cycling through the list in order.
 */
package unnamed;

import java.util.Vector;

import com.alsara.core.util.XmlDocuments;

public final class RobotMessageSender  {
	final private ChatGroup3 group;

	final private int intervalSeconds; // Seconds.

	final private String target;

	final private Vector messages;

	private boolean allRooms = false;

	private int index = 0;

	private int count = 0;

	private long lastSentTime = 0;

	public RobotMessageSender(ChatGroup3 group, int intervalSeconds, String target, Vector messages) {
		this.group = group;
		this.intervalSeconds = intervalSeconds;
		this.target = target;
		this.messages = messages;
		count = this.messages.size();
		// A target of "*" selects every room. Any other target is a list checked
		// case-insensitively against each room id.
		allRooms = target.equals("*");
	}

	
	/**
	 * A send is due once now is at least intervalSeconds*1000 ms past the last send. With 60 s and
	 * a last send at 100000, calls before 160000 return. The time is recorded before the
	 * online-user check, so a tick with nobody online still uses up the interval without advancing
	 * the index.
	 */
	public final void sendIfDue(long now) {
		if ((now - lastSentTime) < (intervalSeconds * 1000))
			return;
		lastSentTime = now;
		
		if (group.getOnlineUserCount() <= 0)
			return;

		final String message = nextMessage();
		if (message.length() == 0) {
			return;
		}

		final XmlNode robotMessage = new XmlNode("RobotMessage");
		robotMessage.setAttribute("msg", message);
		/** send message to rooms. * */
		final Room[] rooms = group.getRooms();
		for (int j = 0, length = rooms.length; j < length; j++) {
			final Room r = rooms[j];
			final String rid = r.getId();
			/** if allow all rooms or match the room list. * */
			if (allRooms || XmlDocuments.listContainsIgnoreCase(target, rid)) {
				/** broadcast the message. * */
				r.broadcastFiltered(robotMessage, null, null, 0);
			}
		}
	}

	/**
	 * Returns "" for an empty list. The index wraps to 0 after the last message, and count is
	 * fixed at construction.
	 */
	private String nextMessage() {
		String message = "";
		if (count <= 0)
			return message;

		try {
			message = (String) messages.get(index);
			if (++index >= count) {
				index = 0;
			}
		} catch (Exception e) {
			message = "";
		}

		return message;
	}
}
