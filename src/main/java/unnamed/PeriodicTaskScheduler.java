package unnamed;

import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * Runs a {@link ChatTimeChecker} every minute, starting after one second, so rooms open and close
 * on their event-chat schedules.
 */
public class PeriodicTaskScheduler {

	static final Logger LOG = Logger.getLogger(PeriodicTaskScheduler.class);

	/**
	 * A daemon timer does not keep the JVM alive by itself.
	 */
	private final Timer timer = new Timer(true);

	public PeriodicTaskScheduler() {
		// The schedules are in whole minutes, so a room opens or closes within a minute of its time.
		this.timer.schedule(new ChatTimeChecker(this), 1000L, 60000L);
	}
}
