package unnamed;

import org.apache.log4j.Logger;

/**
 * Every 10 seconds, for each room of each running group: writes the room status file (dropping
 * users whose connection is gone), expires the re-entry bars of kicked users, and announces a
 * changed user count. Starts itself as a daemon thread.
 */
public class MonitorRoomUserThread extends Thread {

	private static final Logger log = Logger.getLogger(MonitorRoomUserThread.class);

	private static long PERIOD_MILLIS = 10 * 1000L;

	public MonitorRoomUserThread() {
		super("MonitorRoomUser");
		setDaemon(true);
		// Started by the constructor, so creating one runs it. As a daemon it does not keep the
		// JVM alive.
		start();
	}

	@Override
	public final void run() {
		for (;;) {
			try {
				// Sleeps first, so the first pass comes 10 seconds after start. An interrupt only
				// shortens the wait.
				Thread.sleep(PERIOD_MILLIS);
			} catch (InterruptedException e) {
			}
			// Groups and rooms are read again on each pass, so new ones are picked up.
			ChatGroup3[] groups = ChatGroup3.getAllGroups();
			for (int i = 0; i < groups.length; i++) {
				Room[] rooms = groups[i].getRooms();
				for (int k = 0; k < rooms.length; k++) {
					// One failing room is logged and does not stop the others.
					try {
						rooms[k].writeStatusFile();
						rooms[k].purgeExpired();
						rooms[k].notifyUserCount();
					} catch (Exception e) {
						log.error("MonitorRoomUser error: " + e);
					}
				}
			}
		}
	}
}
