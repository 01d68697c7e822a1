/*
 * Periodic timer job that logs JVM memory figures and, in server mode 0, closes expired sessions.
 * A client not in stateFour is closed once its creation time plus the scheduler's period has
 * passed; it is first sent ConnectionCloser.MSG_1. The scheduler's offset field holds the last
 * mode-0 run time and gates the expiry check.
 */
package unnamed;

import java.util.TimerTask;

import com.alsara.jchat.ServerBootstrap;

final class MemoryMonitorTask extends TimerTask {

    private PeriodicScheduler monitor;

    MemoryMonitorTask(PeriodicScheduler timer) {
        monitor = timer;
    }

    @Override
    public final void run() {
        try {
            Runtime runtime = Runtime.getRuntime();
            long totalMem = runtime.totalMemory();
            long freeMem = runtime.freeMemory();
            long maxMem = runtime.maxMemory();
            long usedMem = totalMem - freeMem;

            // Log mode 3 suppresses the memory line.
            if (ServerBootstrap.logMode != 3) {
                PeriodicScheduler.log.debug("Total mem: " + totalMem + " ---- Free mem: " + freeMem + " ---- Max mem: " + maxMem + " ---- Used mem: " + usedMem);
            }

            if (ServerBootstrap.getCurrentServer().getConfig().getMode() != 0) {
                return;
            }

            BuddySession[] buddies = BuddySession.getAll();
            long now = System.currentTimeMillis();

            // Offset is set only at the end of a mode-0 run, so while it is 0 or less the run
            // skips expiry and just records the time.
            if (monitor.offset > 0) {
                for (BuddySession user : buddies) {
                    if (user.getChatMode() != ServerBootstrap.stateFour) {
                        long createdTime = user.getCreatedTime();
                        // close sessions whose period has run out
                        if ((createdTime + (monitor.period)) - now < 0) {
                            user.getSender().send(ConnectionCloser.MSG_1);
                            ConnectionCloser.closeSession(user.getSender());
                        }
                    }
                }
            }
            monitor.offset = now;
        } catch (Exception e) {
            PeriodicScheduler.log.error("MonitorMemory error: " + e);
        }
    }
}
