package unnamed;

import java.util.Timer;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

public class UserPingMonitor {
	
	static final Logger logger = Logger.getLogger(UserPingMonitor.class);
	
	private final Timer timer = new Timer(true);
	
	public UserPingMonitor() {
		
		long period = 10 * 1000L;
		
		// 60秒
		long firstCheck = 60 * 1000L;
		// Checks run every 10 seconds, starting 60 seconds after construction; the timer is a
		// daemon, so it does not keep the JVM alive.
		this.timer.schedule(new MonitorUserTask(this),  firstCheck, period);
		
		if (ServerBootstrap.logMode != 3) {
			logger.debug("Start to monitor user");
		}
		
	}

	// marks idle users and closes connections whose ping timed out
	void checkUsers() {
		BuddySession[] sessions = BuddySession.getAll();
		long now = System.currentTimeMillis();
		for (BuddySession session : sessions) {
			if (session != null) {
				long lastPing = session.getLastUpdate();
				// Both timeouts are in seconds; for example, a userIdleTimeout of 300 marks a session
				// idle after 300000 ms without activity.
				session.setStatus(now - session.getLastActivity() > ServerBootstrap.userIdleTimeout * 1000 ? "1" : "0");
				boolean timedOut = false;
				if (now - lastPing > ServerBootstrap.userTimeout * 1000) {
					timedOut = true;
					logger.warn("Ping time out, kill the connection:" + session.getName());
				}
				if (timedOut) {
					// The connection is closed here; removing the session is left to closeSession.
					ConnectionCloser.closeSession(session.getSender());
				}
			}
		}
		// closes the connections that did not send Init in time
		for (Object checker : ConnectionAcceptTask.connectionsBySession.values()) {
			((SessionTimeoutChecker) checker).checkTimeout(now);
		}
	}

}
