/*
 * Background loop that, every 60 seconds, removes sessions idle for at least
 * ServerSettings2.sessionTimeOut seconds. Each pass works on a snapshot from values(). Exceptions
 * and interrupts are swallowed, so the loop never ends.
 */
package unnamed;

public final class SessionReaper implements Runnable {
    private static long CHECK_INTERVAL_MILLIS = 60000;


    public final void run() {
        for (; ; ) {
            try {
                SessionInfo[] sessions = ServerContext.getSessionManager().values();
                long currentTime = System.currentTimeMillis();

                for (SessionInfo session : sessions) {
                    // The timeout is in seconds and is scaled by 1000L so it compares as a long in
                    // milliseconds. For example, a timeout of 300 removes sessions idle for 300000
                    // ms or more.
                    if (currentTime - session.getLastActivity() >= ServerSettings2.sessionTimeOut * 1000L) {
                        ServerContext.getSessionManager().removeSession(session.getName());
                    }
                }
            } catch (Exception e) {
            }

            try {
                Thread.sleep(CHECK_INTERVAL_MILLIS);
            } catch (InterruptedException e2) {
            }
        }
    }
}
