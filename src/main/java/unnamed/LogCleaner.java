package unnamed;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import com.alsara.jchat.ServerBootstrap;

/**
 * Once a day deletes the dated log files in the logs directory, such as
 * "serverapi.log.2008-01-31" left by the daily rolling logs, that are older than 30 days.
 */
public final class LogCleaner implements Runnable {
    private static final Logger log = Logger.getLogger(LogCleaner.class);

    /**
     * 24 h is 86400000 ms.
     */
    private static long PERIOD_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * 30 days is 2592000000 ms, beyond int range, hence long.
     */
    private static long MAX_AGE_MILLIS = 30 * PERIOD_MILLIS;

    /**
     * The date in the name is not read. Age comes from the modification time.
     */
    private static final Pattern DATED_LOG = Pattern.compile(".+\\.log\\.\\d{4}-\\d{2}-\\d{2}");

    public final void run() {
        for (; ; ) {
            try {
                File[] files = new FileFinder(ServerBootstrap.logsPath).find(DATED_LOG);
                long currentTime = System.currentTimeMillis();

                for (File file : files) {
                    // A failed delete is only logged, and the file is tried again on the next
                    // pass.
                    if (currentTime - file.lastModified() >= MAX_AGE_MILLIS && !file.delete()) {
                        log.warn("delete old log failed: " + file.getName());
                    }
                }
            } catch (Exception e) {
                log.error("clean logs error: " + e);
            }

            try {
                // An interrupt only shortens the wait. The loop never ends.
                Thread.sleep(PERIOD_MILLIS);
            } catch (InterruptedException e2) {
            }
        }
    }
}
