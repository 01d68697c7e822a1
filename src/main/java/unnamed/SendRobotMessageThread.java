package unnamed;

import org.apache.log4j.Logger;

/**
 * Every second, for each running group: sends the delayed messages that are due (queued by
 * Init, Enter and CRoom) and, while the robot is enabled, the next robot message when its
 * interval has passed. Starts itself as a daemon thread.
 */
public class SendRobotMessageThread extends Thread {

	private static final Logger log = Logger.getLogger(SendRobotMessageThread.class);

	private static long PERIOD_MILLIS = 1000L;

	public SendRobotMessageThread() {
		super("SendRobotMessage");
		setDaemon(true);
		// The thread starts as soon as it is constructed.
		start();
	}

	@Override
	public final void run() {
		for (;;) {
			try {
				// An interrupt only cuts a pause short; the loop never ends.
				Thread.sleep(PERIOD_MILLIS);
			} catch (InterruptedException e) {
			}
			// The time is taken once per pass, so every group in that pass is checked against the
			// same moment.
			long now = System.currentTimeMillis();
			ChatGroup3[] groups = ChatGroup3.getAllGroups();
			for (int i = 0; i < groups.length; i++) {
				ChatGroup3 group = groups[i];
				// One failing group is logged and does not stop the others.
				try {
					group.purgeResponses();
					RobotMessageSender sender;
					if (group.isRobotEnabled() && (sender = group.getListener()) != null) {
						sender.sendIfDue(now);
					}
				} catch (Exception e) {
					log.error("SendRobotMessage error: " + e);
				}
			}
		}
	}
}
