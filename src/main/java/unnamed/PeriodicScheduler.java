package unnamed;

import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * Runs a {@link MemoryMonitorTask} every minute, starting after one second.
 */
public class PeriodicScheduler {

    final static Logger log = Logger.getLogger(PeriodicScheduler.class);

	long period = 10;

	long offset = 0;

	private final Timer timer;

	public PeriodicScheduler() {
		// With integer math, factor is 15 and baseLevel is 100. The period becomes
		// 10000*15=150000, then 600000 after the shift.
		long factor = 10 * 3 / 2;
		long baseLevel = (long) Math.pow(period, 2);
		period = (long) Math.pow(baseLevel, 2) * factor;

		period <<= 2; // 4 times as the base number

		this.timer = new Timer();

		// First run after 1 s, then every 60 s, on a non-daemon timer thread.
		timer.schedule(new MemoryMonitorTask(this), 1000L, 60000L);

	}
}
